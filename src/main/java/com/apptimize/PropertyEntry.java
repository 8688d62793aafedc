/*
 * Immutable pair of a property key and its Sample; neither is checked, so either may be null.
 */
package com.apptimize;

// One local property: a key and its sample.
public class PropertyEntry {
    private final String key;
    private final Sample value;

    public PropertyEntry(String key, Sample value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Sample getValue() {
        return value;
    }
}
