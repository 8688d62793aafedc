package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Builds the queue's item event.
final class ItemEventBuilder extends Builder<ItemEventBuilder, ItemEventBuilder.Event> {
    private long itemKey;
    private Callback item;

    private ItemEventBuilder() {
        super(BuilderContext.PRIMARY);
    }

    static ItemEventBuilder create() {
        return new ItemEventBuilder();
    }

    ItemEventBuilder itemKey(long itemKey) {
        this.itemKey = itemKey;
        return this;
    }

    ItemEventBuilder item(Callback item) {
        this.item = item;
        return this;
    }

    @Override
    protected ItemEventBuilder self() {
        return this;
    }

    @Override
    public Event build() {
        return new Event(this);
    }

    static final class Event extends BaseCondition {
    private long itemKey;
    private Callback item;

        Event(ItemEventBuilder builder) {
            super(builder);
            this.itemKey = builder.itemKey;
            this.item = builder.item;
        }

        @Override
        protected void writeJson(JSONObject object) throws JSONException {
            object.put("kind", "item");
            object.put("key", itemKey);
            object.put("item", item == null ? null : item.getValue());
        }
    }
}
