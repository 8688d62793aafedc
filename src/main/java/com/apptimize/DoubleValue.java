package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A local sample holding a decimal number that may be absent.
public class DoubleValue extends Sample {
    private final Double value;

    DoubleValue(long timestamp, double numericValue, Double value) {
        super(timestamp, numericValue);
        this.value = value;
    }

    public Double getValue() {
        return value;
    }

    @Override
    protected String typeName() {
        return keys[17];
    }

    @Override
    protected void writeFields(JSONObject object) throws JSONException {
        if (value == null) {
            object.put(keys[3], JSONObject.NULL);
        } else {
            object.put(keys[13], value.doubleValue());
        }
    }
}
