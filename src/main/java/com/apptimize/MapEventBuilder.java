package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// Builds the queue's map event.
final class MapEventBuilder extends Builder<MapEventBuilder, MapEventBuilder.Event> {
    private String name;
    private Map<String, Object> attributes;

    private MapEventBuilder() {
        super(BuilderContext.PRIMARY);
    }

    static MapEventBuilder create() {
        return new MapEventBuilder();
    }

    MapEventBuilder name(String name) {
        this.name = name;
        return this;
    }

    MapEventBuilder attributes(Map<String, Object> attributes) {
        this.attributes = attributes;
        return this;
    }

    @Override
    protected MapEventBuilder self() {
        return this;
    }

    @Override
    public Event build() {
        return new Event(this);
    }

    static final class Event extends BaseCondition {
    private String name;
    private Map<String, Object> attributes;

        Event(MapEventBuilder builder) {
            super(builder);
            this.name = builder.name;
            this.attributes = builder.attributes;
        }

        @Override
        protected void writeJson(JSONObject object) throws JSONException {
            object.put("kind", "map");
            object.put("name", name);
            object.put("attributes", attributes == null ? null : new JSONObject(attributes));
        }
    }
}
