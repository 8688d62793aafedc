package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// Builds the queue's payload event.
final class PayloadEventBuilder extends Builder<PayloadEventBuilder, PayloadEventBuilder.Event> {
    private String name;
    private EventType payload;
    private Map<String, Object> attributes;

    private PayloadEventBuilder() {
        super(BuilderContext.PRIMARY);
    }

    static PayloadEventBuilder create() {
        return new PayloadEventBuilder();
    }

    PayloadEventBuilder name(String name) {
        this.name = name;
        return this;
    }

    PayloadEventBuilder payload(EventType payload) {
        this.payload = payload;
        return this;
    }

    PayloadEventBuilder attributes(Map<String, Object> attributes) {
        this.attributes = attributes;
        return this;
    }

    @Override
    protected PayloadEventBuilder self() {
        return this;
    }

    @Override
    public Event build() {
        return new Event(this);
    }

    static final class Event extends BaseCondition {
    private String name;
    private EventType payload;
    private Map<String, Object> attributes;

        Event(PayloadEventBuilder builder) {
            super(builder);
            this.name = builder.name;
            this.payload = builder.payload;
            this.attributes = builder.attributes;
        }

        @Override
        protected void writeJson(JSONObject object) throws JSONException {
            object.put("kind", "payload");
            object.put("name", name);
            object.put("type", payload == null ? null : payload.name());
            object.put("attributes", attributes == null ? null : new JSONObject(attributes));
        }
    }
}
