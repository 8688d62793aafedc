/*
 * Offers one static factory, create, whose ClearEventBuilder carries the kind "snapshot"; the
 * private constructor prevents instances.
 */
package com.apptimize;

// Builds the queue's snapshot event: like the clear event, only its kind.
final class SnapshotEventBuilder {
    private SnapshotEventBuilder() {
    }

    static ClearEventBuilder create() {
        return new ClearEventBuilder("snapshot");
    }
}
