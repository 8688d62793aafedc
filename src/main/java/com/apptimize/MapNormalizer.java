/*
 * Two static helpers. One rewrites the numeric values of an attribute map in place so that maps
 * built in Java and maps read from JSON hold the same boxed types. The other builds a one-entry
 * ValueMap that names a view.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

// Brings the values of attribute maps to one form so that maps read from JSON and built in Java compare equal.
final class MapNormalizer {
    private MapNormalizer() {
    }

    // Whole numbers become Long and decimals Double, in place; nested maps are normalized too.
    @SuppressWarnings("unchecked")
    static Map<String, Object> normalize(Map<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            // E.g. {a: 3 as Integer, b: 1.5f} becomes {a: 3L, b: 1.5d}; Long, Double, strings and
            // lists are left as they are.
            if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                // setValue on the entry replaces the value without changing the map's keys, so
                // editing during the loop causes no concurrent modification.
                entry.setValue(((Number) value).longValue());
            } else if (value instanceof Float) {
                entry.setValue(((Number) value).doubleValue());
            } else if (value instanceof Map) {
                // The nested map is changed in place, so the returned reference is not needed.
                normalize((Map<String, Object>) value);
            }
        }
        return map;
    }

    // The key of a view: its class name under the given key, with its index among its siblings when known.
    static ValueMap normalize(Class<?> viewClass, String key, Integer index) {
        Map<String, Object> map = new HashMap<>();
        // E.g. a TextView at index 2 gives android.widget.TextView:2; without an index the value
        // is just the class name.
        map.put(key, index == null ? viewClass.getName() : viewClass.getName() + ":" + index);
        return new ValueMap(map);
    }
}
