/*
 * Static helpers between org.json values and plain Java values. unwrap recurses through toMap and
 * toList, so nested values come out fully plain. The typed toMap keeps only entries it can convert
 * to the requested class. toJson and toJsonArray go the other way through the org.json
 * constructors, and valuesEqual compares after unwrapping.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Conversions between org.json values and plain maps and lists. */
final class JsonUtils {
    private JsonUtils() {
    }

    /** A JSON value as a plain Java value: objects become maps, arrays lists, JSON null null. */
    static Object unwrap(Object value) {
        // Java null and JSONObject.NULL both become null, so a key holding JSON null stays in
        // toMap's result with a null value.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        return value;
    }

    static Map<Object, Object> toMap(JSONObject json) {
        Map<Object, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, unwrap(json.opt(key)));
        }
        return map;
    }

    /** The entries of {@code json} whose values are of {@code type} (numbers are converted). */
    static <T> Map<String, T> toMap(JSONObject json, Class<T> type) {
        // A null object yields an empty map. For example, {"a":1.9,"b":"x","c":null} with
        // Integer.class gives {"a":1}: the number is truncated, and the string and the null are
        // dropped.
        Map<String, T> map = new HashMap<>();
        if (json == null) {
            return map;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = convert(json.opt(key), type);
            if (value != null) {
                map.put(key, type.cast(value));
            }
        }
        return map;
    }

    /** {@link #toMap(JSONObject, Class)} of the object that {@code json} holds under {@code key}. */
    static <T> Map<String, T> toMap(String key, JSONObject json, Class<T> type) {
        // json itself must be non-null. A missing key, or one not holding an object, gives an
        // empty map through optJSONObject.
        return toMap(json.optJSONObject(key), type);
    }

    private static Object convert(Object value, Class<?> type) {
        if (value instanceof Number && type == Long.class) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number && type == Integer.class) {
            return ((Number) value).intValue();
        }
        if (value instanceof Number && type == Double.class) {
            return ((Number) value).doubleValue();
        }
        // Only Long, Integer and Double targets convert numbers. For any other type the value is
        // kept only if it is already an instance, so Float.class drops a Double 1.5.
        return type.isInstance(value) ? value : null;
    }

    static List<Object> toList(JSONArray array) {
        List<Object> list = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            list.add(unwrap(array.opt(index)));
        }
        return list;
    }

    static JSONObject toJson(Map<Object, Object> map) {
        return new JSONObject(map);
    }

    static JSONArray toJsonArray(List<Object> list) {
        return new JSONArray(list);
    }

    /** Whether two values are the same, numbers compared by value. */
    static boolean valuesEqual(Object first, Object second) throws JSONException {
        // Top-level numbers compare by double value, so 1 equals 1.0. Maps and lists fall back to
        // equals after unwrapping, so {"a":1} and {"a":1.0} differ because Integer.equals(Double)
        // is false.
        first = unwrap(first);
        second = unwrap(second);
        if (first instanceof Number && second instanceof Number) {
            return ((Number) first).doubleValue() == ((Number) second).doubleValue();
        }
        return first == null ? second == null : first.equals(second);
    }
}
