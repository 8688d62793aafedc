/*
 * A fluent builder over EventBuilder's put that fills the name, type and attributes fields of a
 * payload event, with each setter returning the builder.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONObject;

// Builds the queue's payload event.
final class PayloadEventBuilder extends EventBuilder<PayloadEventBuilder> {
    private PayloadEventBuilder() { super("payload"); }
    static PayloadEventBuilder create() { return new PayloadEventBuilder(); }
    PayloadEventBuilder name(String name) { return put("name", name); }
    /**
     * Stores the enum constant's name, or null when no type is given.
     */
    PayloadEventBuilder payload(EventType payload) { return put("type", payload == null ? null : payload.name()); }
    /**
     * The map becomes a JSONObject here, so changes made to it afterwards are not seen.
     */
    PayloadEventBuilder attributes(Map<String, Object> attributes) { return put("attributes", attributes == null ? null : new JSONObject(attributes)); }
}
