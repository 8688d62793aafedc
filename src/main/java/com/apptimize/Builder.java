/*
 * Abstract, serializable fluent builder for queued events. Setters store scheduling values and a
 * property map, and each returns self() so calls chain while keeping the concrete subtype.
 * Subclasses turn the collected state into an event in build().
 */
package com.apptimize;

import java.io.Serializable;
import java.util.Map;

/**
 * T is the concrete builder type, so chained setters return the subclass and its own methods stay
 * callable.
 */
public abstract class Builder<T extends Builder<T, E>, E extends QueuedEvent> implements Serializable {
    private static final long serialVersionUID = 0;
    private final BuilderContext config;
    private String name;
    private long delay;
    private long interval;
    private long timeout;
    private long priority;
    private long retries;
    private Map<String, Object> properties;

    public Builder(BuilderContext config) { this.config = config; }
    protected abstract T self();
    public BuilderContext getConfig() { return config; }
    public T setName(String name) { this.name = name; return self(); }
    public T setDelay(long millis) { this.delay = millis; return self(); }
    public T setInterval(long millis) { this.interval = millis; return self(); }
    public T setTimeout(long millis) { this.timeout = millis; return self(); }
    public T setPriority(long value) { this.priority = value; return self(); }
    public T setRetries(long count) { this.retries = count; return self(); }
    /**
     * The map is stored by reference, so later changes the caller makes to it show up in the
     * builder.
     */
    public T setProperties(Map<String, Object> properties) { this.properties = properties; return self(); }
    public Map<String, Object> getProperties() { return properties; }
    public abstract E build();
    public long getTimeout() { return timeout; }
    public long getPriority() { return priority; }
}
