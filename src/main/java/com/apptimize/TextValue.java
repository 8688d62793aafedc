/*
 * Serializes a text sample. Its type name and the field holding its text both come from the
 * inherited keys table, and writeFields adds only that text.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A local sample holding a text.
public class TextValue extends OptionalTextValue {
    TextValue(long timestamp, double numericValue, String value) {
        super(timestamp, numericValue, value);
    }

    @Override
    protected String typeName() {
        return keys[8];
    }

    @Override
    protected void writeFields(JSONObject object) throws JSONException {
        object.put(keys[15], getValue());
    }
}
