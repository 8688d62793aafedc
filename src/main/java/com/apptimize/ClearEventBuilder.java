/*
 * Takes the kind string in its constructor, so other kind-only events reuse the builder with their
 * own kind.
 */
package com.apptimize;

// Builds the queue's clear event, and the other events that are only their kind (SnapshotEventBuilder).
final class ClearEventBuilder extends EventBuilder<ClearEventBuilder> {
    ClearEventBuilder(String kind) { super(kind); }
    static ClearEventBuilder create() { return new ClearEventBuilder("clear"); }
}
