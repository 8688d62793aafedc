/*
 * Keeps its list of elements and serializes them as one JSON array, writing each entry as its
 * node's JSON under a key taken from Sample's keys.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A local sample holding a list of arrays.
public class ListValue extends Sample {
    /**
     * The list is stored as passed in, with no copy, so changes its owner makes show up in later
     * writes.
     */
    private final List<ListElement> value;

    ListValue(long timestamp, double numericValue, List<ListElement> value) {
        super(timestamp, numericValue);
        this.value = value;
    }

    public List<ListElement> getValue() {
        return value;
    }

    @Override
    protected String typeName() {
        return keys[7];
    }

    @Override
    protected void writeFields(JSONObject object) throws JSONException {
        JSONArray array = new JSONArray();
        // Output order follows the list, and an empty list writes an empty array.
        for (ListElement item : value) {
            array.put(item.array.toJson());
        }
        object.put(keys[10], array);
    }
}
