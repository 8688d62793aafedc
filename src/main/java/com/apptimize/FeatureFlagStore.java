/*
 * Keeps the last device properties a configuration set, behind the object's lock. getFlags filters
 * them down to the boolean ones.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// The device properties a configuration sets; those with boolean values are the feature flags.
public class FeatureFlagStore implements DeviceInfo {
    private Map<String, Object> properties = Collections.emptyMap();

    @Override
    public synchronized void update(Map<String, Object> deviceProperties, EvalContext context) {
        // The map is copied and made unmodifiable, so the caller's later edits don't show. Null
        // clears all properties.
        properties = deviceProperties == null ? Collections.<String, Object>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(deviceProperties));
    }

    @Override
    public synchronized Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * Builds a new map on each call. Example: {"a":true,"b":"x"} gives {"a":true}.
     */
    public synchronized Map<String, Boolean> getFlags() {
        Map<String, Boolean> flags = new HashMap<>();
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            if (entry.getValue() instanceof Boolean) {
                flags.put(entry.getKey(), (Boolean) entry.getValue());
            }
        }
        return flags;
    }
}
