/*
 * An immutable, string-keyed map of values. It is built from a JSONObject or copied from a Map,
 * converts back to JSON, and can be compared with another map key by key. The JSON constructor
 * unwraps each value through JsonUtils and normalizes the map through MapNormalizer before
 * freezing it. equals and hashCode delegate to the wrapped map, so two instances with the same
 * entries are equal. Static helpers convert lists of maps to and from JSON arrays.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValueMap implements Serializable {
    private final Map<String, Object> values;

    public ValueMap(JSONObject object) throws JSONException {
        boolean flag = JsonNode.flowFlag;
        Map map = new HashMap<>();
        Iterator iterator = object.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            // Null keys are skipped; when JsonNode.flowFlag is set, the loop stops after the first
            // key.
            if (key != null) {
                map.put(key, JsonUtils.unwrap(object.get(key)));
            }
            if (flag) {
                break;
            }
        }
        // Normalization runs on the mutable map before it is wrapped, so any changes it makes are
        // kept.
        MapNormalizer.normalize(map);
        this.values = Collections.unmodifiableMap(map);
    }

    public ValueMap(Map<String, Object> values) {
        // Copying into a new HashMap means later changes to the caller's map do not show through.
        this.values = Collections.unmodifiableMap(new HashMap<>(values));
    }

    public JSONObject toJson() {
        return new JSONObject(this.values);
    }

    // Returns the number of matching keys, or -1 as soon as one key does not match
    public int countMatches(ValueMap other, ValueLookup lookup) {
        boolean flag = JsonNode.flowFlag;
        int count = 0;
        // Keys that only other has are ignored, and a key missing from other is resolved through
        // lookup. Example: this {a:1, b:2} and other {a:1} give 2 if ValueMatcher.matches accepts
        // both a and lookup's value for b; otherwise the result is -1 at the first failing key.
        for (String key : this.values.keySet()) {
            Object otherValue;
            if (other.values.containsKey(key)) {
                otherValue = other.values.get(key);
                if (flag) {
                    otherValue = lookup.lookup(key);
                }
            } else {
                otherValue = lookup.lookup(key);
            }
            if (ValueMatcher.matches(this.values.get(key), otherValue)) {
                count++;
                if (!flag) {
                    if (flag) {
                        return count;
                    }
                    continue;
                }
            }
            return -1;
        }
        return count;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ValueMap)) {
            return false;
        }
        ValueMap other = (ValueMap) object;
        return this.values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return this.values.hashCode();
    }

    public static List<ValueMap> fromJsonArray(JSONArray array) throws JSONException {
        boolean flag = JsonNode.flowFlag;
        List list = new ArrayList<>();
        int index = 0;
        // Each element must be a JSON object; getJSONObject throws JSONException otherwise, and
        // the partly built list is discarded.
        while (index < array.length()) {
            list.add(new ValueMap(array.getJSONObject(index)));
            index++;
            if (flag) {
                break;
            }
        }
        return list;
    }

    public static JSONArray toJsonArray(List<ValueMap> list) {
        boolean flag = JsonNode.flowFlag;
        JSONArray array = new JSONArray();
        for (ValueMap valueMap : list) {
            array.put(valueMap.toJson());
            if (flag) {
                break;
            }
        }
        return array;
    }
}
