/*
 * Builders keep their fields in insertion order, with kind first. build copies the fields into an
 * Event, which writes each one into the JSON object.
 */
package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// The queue's event builders: each names its event's kind and sets its fields, in the form they are
// written in; the event that build() gives writes them.
abstract class EventBuilder<T extends EventBuilder<T>> extends Builder<T, EventBuilder.Event> {
    /**
     * Insertion order keeps "kind" first and the other fields in the order they are set.
     */
    private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

    EventBuilder(String kind) {
        super(BuilderContext.PRIMARY);
        fields.put("kind", kind);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected T self() {
        // The cast holds because each subclass passes its own type as T, as DeleteEventBuilder
        // does.
        return (T) this;
    }

    // Sets a field of the event; a null value is left out.
    T put(String key, Object value) {
        fields.put(key, value);
        return self();
    }

    @Override
    public Event build() {
        return new Event(this);
    }

    static final class Event extends QueuedEvent {
        private final Map<String, Object> fields;

        Event(EventBuilder<?> builder) {
            super(builder);
            // The fields are copied at build time, so later puts on the builder don't change an
            // event that was already built.
            this.fields = new LinkedHashMap<String, Object>(builder.fields);
        }

        @Override
        protected void writeJson(JSONObject object) throws JSONException {
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                // With org.json, putting a null value removes the key, which is how null fields
                // are left out of the JSON.
                object.put(field.getKey(), field.getValue());
            }
        }
    }
}
