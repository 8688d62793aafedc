/*
 * Builds an event of kind "delete" whose only other field is a JSON array of value maps.
 */
package com.apptimize;

import java.util.List;

// Builds the queue's delete event.
final class DeleteEventBuilder extends EventBuilder<DeleteEventBuilder> {
    private DeleteEventBuilder() { super("delete"); }
    static DeleteEventBuilder create() { return new DeleteEventBuilder(); }
    /**
     * A null list sets the field to null instead of failing in the conversion.
     */
    DeleteEventBuilder values(List<ValueMap> values) { return put("values", values == null ? null : ValueMap.toJsonArray(values)); }
}
