/*
 * Fluent builder of an event named "item". itemKey puts the long under "key", and item puts the
 * record's JSON array under "item", or null when the record is null.
 */
package com.apptimize;

// Builds the queue's item event.
final class ItemEventBuilder extends EventBuilder<ItemEventBuilder> {
    private ItemEventBuilder() { super("item"); }
    static ItemEventBuilder create() { return new ItemEventBuilder(); }
    ItemEventBuilder itemKey(long itemKey) { return put("key", itemKey); }
    ItemEventBuilder item(ExperimentRecord item) { return put("item", item == null ? null : item.toJsonArray()); }
}
