package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Builds the queue's snapshot event.
final class SnapshotEventBuilder extends Builder<SnapshotEventBuilder, SnapshotEventBuilder.Event> {
    private SnapshotEventBuilder() {
        super(BuilderContext.PRIMARY);
    }

    static SnapshotEventBuilder create() {
        return new SnapshotEventBuilder();
    }

    @Override
    protected SnapshotEventBuilder self() {
        return this;
    }

    @Override
    public Event build() {
        return new Event(this);
    }

    static final class Event extends BaseCondition {
        Event(SnapshotEventBuilder builder) {
            super(builder);
        }

        @Override
        protected void writeJson(JSONObject object) throws JSONException {
            object.put("kind", "snapshot");
        }
    }
}
