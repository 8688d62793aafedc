package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Builds the queue's clear event.
final class ClearEventBuilder extends Builder<ClearEventBuilder, ClearEventBuilder.Event> {
    private ClearEventBuilder() {
        super(BuilderContext.PRIMARY);
    }

    static ClearEventBuilder create() {
        return new ClearEventBuilder();
    }

    @Override
    protected ClearEventBuilder self() {
        return this;
    }

    @Override
    public Event build() {
        return new Event(this);
    }

    static final class Event extends BaseCondition {
        Event(ClearEventBuilder builder) {
            super(builder);
        }

        @Override
        protected void writeJson(JSONObject object) throws JSONException {
            object.put("kind", "clear");
        }
    }
}
