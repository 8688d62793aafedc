/*
 * Tells listeners whether a snapshot was computed from a config or restored.
 */
package com.apptimize;

/** How a new snapshot came about: computed from a config, or restored from a stored one. */
enum SnapshotChangeType {
    COMPUTED, RESTORED
}
