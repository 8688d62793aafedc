/*
 * values and metadata are plain Objects, so their shape is set by whoever builds the record.
 */
package com.apptimize;

// One stored event: its row id, the event's JSON and the session properties stamped on it.
final class Record {
    final long id;
    final Object values;
    final Object metadata;

    Record(long id, Object values, Object metadata) {
        this.id = id;
        this.values = values;
        this.metadata = metadata;
    }
}
