package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A local sample holding a text that may be absent.
public class OptionalTextValue extends Sample {
    private final String value;

    OptionalTextValue(long timestamp, double numericValue, String value) {
        super(timestamp, numericValue);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    protected String typeName() {
        return keys[14];
    }

    @Override
    protected void writeFields(JSONObject object) throws JSONException {
        if (value == null) {
            object.put(keys[16], JSONObject.NULL);
        } else {
            object.put(keys[18], value);
        }
    }
}
