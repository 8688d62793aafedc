/*
 * Wraps a raw JSON value and, for arrays, eagerly builds a read-only list of child nodes,
 * recursively. Static helpers turn a JSONArray into a list of top-level nodes and back, each node
 * keeping its raw value. toJsonValue turns maps, lists and nodes into org.json values.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node of JSON configuration data (a flag, a change, an element of a list value). When the node
 * is an array, its elements are kept as nodes in {@code items}.
 */
public class JsonNode {
    static boolean flowFlag;

    final Object value;
    final List<JsonNode> items;

    JsonNode(Object value) {
        this.value = value;
        List<JsonNode> children = new ArrayList<>();
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            // Children are made recursively at construction. For example, [[1,2],3] gives two
            // items, the first having two items of its own. A non-array value gets an empty list.
            for (int index = 0; index < array.length(); index++) {
                children.add(new JsonNode(array.opt(index)));
            }
        }
        this.items = Collections.unmodifiableList(children);
    }

    public Object toJson() {
        return value;
    }

    /**
     * A null array gives an empty list rather than an exception.
     */
    public static List<JsonNode> fromJsonArray(JSONArray array) throws JSONException {
        List<JsonNode> list = new ArrayList<>();
        if (array != null) {
            for (int index = 0; index < array.length(); index++) {
                list.add(new JsonNode(array.get(index)));
            }
        }
        return list;
    }

    /**
     * Same result as fromJsonArray.
     */
    public static List<JsonNode> parse(JSONArray array) throws JSONException {
        return fromJsonArray(array);
    }

    public static JSONArray toJsonArray(List<JsonNode> list) {
        JSONArray array = new JSONArray();
        for (JsonNode flags : list) {
            // Each raw value is put unchanged, so toJsonArray of fromJsonArray(a) holds the same
            // elements as a.
            array.put(flags.value);
        }
        return array;
    }

    // Converts maps, lists and nodes to their JSON form; other values are returned as they are.
    static Object toJsonValue(Object value) {
        // Recursion goes through map values and list items. For example, a map {"a": [1, null]}
        // becomes a JSONObject whose "a" is an array holding 1 and JSONObject.NULL. Keys pass
        // through String.valueOf, so a null key becomes "null". A JSONException from put, such as
        // one for a non-finite double, is rethrown as IllegalArgumentException.
        if (value instanceof JsonNode) {
            return ((JsonNode) value).value;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    object.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
            }
            return object;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        return value == null ? JSONObject.NULL : value;
    }
}
