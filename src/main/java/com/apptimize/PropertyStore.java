package com.apptimize;

import java.util.HashMap;
import java.util.Map;

// Session properties that the event queue stamps on every event, kept per process.
class PropertyStore {
    private final Map<PropertyScope, Map<String, Object>> properties = new HashMap<PropertyScope, Map<String, Object>>();

    synchronized void put(PropertyScope scope, String key, Object value) {
        Map<String, Object> values = properties.get(scope);
        if (values == null) {
            values = new HashMap<String, Object>();
            properties.put(scope, values);
        }
        values.put(key, value);
    }

    // A copy of the scope's properties.
    synchronized Map<String, Object> collect(PropertyScope scope) {
        Map<String, Object> values = properties.get(scope);
        return values == null ? new HashMap<String, Object>() : new HashMap<String, Object>(values);
    }
}
