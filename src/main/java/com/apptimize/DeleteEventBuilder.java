package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// Builds the queue's delete event.
final class DeleteEventBuilder extends Builder<DeleteEventBuilder, DeleteEventBuilder.Event> {
    private List<ValueMap> values;

    private DeleteEventBuilder() {
        super(BuilderContext.PRIMARY);
    }

    static DeleteEventBuilder create() {
        return new DeleteEventBuilder();
    }

    DeleteEventBuilder values(List<ValueMap> values) {
        this.values = values;
        return this;
    }

    @Override
    protected DeleteEventBuilder self() {
        return this;
    }

    @Override
    public Event build() {
        return new Event(this);
    }

    static final class Event extends BaseCondition {
    private List<ValueMap> values;

        Event(DeleteEventBuilder builder) {
            super(builder);
            this.values = builder.values;
        }

        @Override
        protected void writeJson(JSONObject object) throws JSONException {
            object.put("kind", "delete");
            object.put("values", values == null ? null : ValueMap.toJsonArray(values));
        }
    }
}
