/*
 * A Sample subclass that picks its JSON key at write time: a null value writes JSONObject.NULL
 * under the null key, any other value goes under the value key, and the type name comes from a
 * third index.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A local sample holding a value that may be absent: written under one key, or as null under another.
public class NullableValue<V> extends Sample {
    private final V value;
    private final int typeKey;
    private final int nullKey;
    private final int valueKey;

    // The keys are indexes into Sample's keys.
    NullableValue(long timestamp, double numericValue, V value, int typeKey, int nullKey, int valueKey) {
        super(timestamp, numericValue);
        this.value = value;
        this.typeKey = typeKey;
        this.nullKey = nullKey;
        this.valueKey = valueKey;
    }

    public V getValue() {
        return value;
    }

    @Override
    protected String typeName() {
        return keys[typeKey];
    }

    @Override
    protected void writeFields(JSONObject object) throws JSONException {
        if (value == null) {
            // JSONObject.NULL is needed because put with a plain null removes the key instead of
            // writing it.
            object.put(keys[nullKey], JSONObject.NULL);
        } else {
            // put takes the value as an Object, so V must be a type that JSONObject can write,
            // such as String or a Number.
            object.put(keys[valueKey], value);
        }
    }
}
