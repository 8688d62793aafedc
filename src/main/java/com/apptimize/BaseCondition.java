package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event built by a {@link Builder}: the times and session properties stamped on the builder,
 * plus the fields its subclass writes.
 */
public abstract class BaseCondition {
    // control flags the code tests and never sets
    static boolean flag;
    static boolean flowFlag;
    static boolean shouldStop;

    private final BuilderContext context;
    private final long timeout;
    private final long priority;
    private final Map<String, Object> properties;

    protected BaseCondition(Builder<?, ?> builder) {
        this.context = builder.getConfig();
        this.timeout = builder.getTimeout();
        this.priority = builder.getPriority();
        this.properties = builder.getProperties();
    }

    protected abstract void writeJson(JSONObject object) throws JSONException;

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        writeJson(object);
        return object;
    }

    public BuilderContext getContext() {
        return context;
    }

    public long getTimeout() {
        return timeout;
    }

    public long getPriority() {
        return priority;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
