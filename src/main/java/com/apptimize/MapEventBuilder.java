/*
 * Delegates to PayloadEventBuilder.create, so callers get a fresh payload builder with no type
 * set.
 */
package com.apptimize;

// Builds the queue's map event: a payload event without a type.
final class MapEventBuilder {
    private MapEventBuilder() {
    }

    static PayloadEventBuilder create() {
        return PayloadEventBuilder.create();
    }
}
