/*
 * Maps each event kind to a message key and a metric prefix. getKey lowercases the constant name
 * with the root locale, so SCREEN gives "screen" on any device. PRIMARY_CACHE and CACHE_STATE
 * share one prefix.
 */
package com.apptimize;

import java.util.Locale;

// Kinds of tracked events; the key names the kind in messages, the prefix starts its metric name.
public enum EventType {
    CUSTOM(""),
    SYSTEM("system."),
    INTERNAL("internal."),
    SCREEN("screen."),
    INTERACTION("interaction."),
    PRIMARY_CACHE("cache."),
    CACHE_STATE("cache.");

    private final String v3Prefix;

    EventType(String v3Prefix) {
        this.v3Prefix = v3Prefix;
    }

    public String getKey() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String getV3Prefix() {
        return v3Prefix;
    }
}
