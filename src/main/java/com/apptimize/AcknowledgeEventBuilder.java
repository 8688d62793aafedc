package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

import org.json.JSONException;
import org.json.JSONObject;

// Builds the queue's acknowledge event.
final class AcknowledgeEventBuilder extends Builder<AcknowledgeEventBuilder, AcknowledgeEventBuilder.Event> {
    private Set<Long> ids;
    private List<Callback> items;
    private Map<String, Object> state;

    private AcknowledgeEventBuilder() {
        super(BuilderContext.PRIMARY);
    }

    static AcknowledgeEventBuilder create() {
        return new AcknowledgeEventBuilder();
    }

    AcknowledgeEventBuilder ids(Set<Long> ids) {
        this.ids = ids;
        return this;
    }

    AcknowledgeEventBuilder items(List<Callback> items) {
        this.items = items;
        return this;
    }

    AcknowledgeEventBuilder state(Map<String, Object> state) {
        this.state = state;
        return this;
    }

    @Override
    protected AcknowledgeEventBuilder self() {
        return this;
    }

    @Override
    public Event build() {
        return new Event(this);
    }

    static final class Event extends BaseCondition {
    private Set<Long> ids;
    private List<Callback> items;
    private Map<String, Object> state;

        Event(AcknowledgeEventBuilder builder) {
            super(builder);
            this.ids = builder.ids;
            this.items = builder.items;
            this.state = builder.state;
        }

        @Override
        protected void writeJson(JSONObject object) throws JSONException {
            object.put("kind", "acknowledge");
            object.put("ids", ids == null ? null : new JSONArray(ids));
            JSONArray array = new JSONArray();
            if (items != null) {
                for (Callback item : items) {
                    array.put(item.getValue());
                }
            }
            object.put("items", array);
            object.put("state", state == null ? null : new JSONObject(state));
        }
    }
}
