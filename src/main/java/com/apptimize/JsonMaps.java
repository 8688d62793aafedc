/*
 * Builds on JsonUtils.toMap, which already unwraps nested objects and arrays, and only retypes the
 * keys as String. That cast holds because JSON object keys are strings.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** A JSON object as a string-keyed map of plain values. */
final class JsonMaps {
    private JsonMaps() {
    }

    static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<Object, Object> entry : JsonUtils.toMap(json).entrySet()) {
            map.put((String) entry.getKey(), entry.getValue());
        }
        return map;
    }
}
