/*
 * Holds the app's config attributes as a read-only snapshot; getAttributes and getUrlTemplates
 * return that same map.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// The app's configuration of the library, with the config attributes it gives targeting.
public class SdkConfig {
    private final Map<String, Object> attributes;

    public SdkConfig(Map<String, Object> attributes) {
        // The map is copied and then wrapped, so later changes to the caller's map do not show;
        // null gives an empty map.
        this.attributes = attributes == null ? Collections.<String, Object>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(attributes));
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    // The URL templates that targeting rules name (KeyValueSource): the configuration's entries, by name.
    public Map<String, Object> getUrlTemplates() {
        return attributes;
    }
}
