package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A local sample holding a whole number that may be absent.
public class IntValue extends Sample {
    private final Integer value;

    IntValue(long timestamp, double numericValue, Integer value) {
        super(timestamp, numericValue);
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    @Override
    protected String typeName() {
        return keys[9];
    }

    @Override
    protected void writeFields(JSONObject object) throws JSONException {
        if (value == null) {
            object.put(keys[19], JSONObject.NULL);
        } else {
            object.put(keys[4], value.intValue());
        }
    }
}
