/*
 * toJson builds a fresh JSONObject on each call and has the subclass fill it through writeJson.
 * The property map is taken from the builder once, in the constructor, and getProperties returns
 * that same map.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event built by a {@link Builder}: the session properties stamped on the builder, plus the
 * fields its subclass writes.
 */
public abstract class QueuedEvent {
    // control flags the code tests and never sets
    static boolean flag;
    static boolean flowFlag;
    static boolean shouldStop;

    private final Map<String, Object> properties;

    protected QueuedEvent(Builder<?, ?> builder) {
        this.properties = builder.getProperties();
    }

    protected abstract void writeJson(JSONObject object) throws JSONException;

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        writeJson(object);
        return object;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
