/*
 * Converts between JsonNull and org.json's null sentinel: toJson always returns JSONObject.NULL,
 * and fromJson always returns a new JsonNull whatever it is given.
 */
package com.apptimize;

import org.json.JSONObject;

public class JsonNullConverter implements Converter<Object, JsonNull> {
    @Override
    public Object toJson(JsonNull value) {
        return JSONObject.NULL;
    }

    @Override
    public JsonNull fromJson(Object value) {
        return new JsonNull();
    }

    @Override
    public Class<Object> getJavaType() {
        return Object.class;
    }

    @Override
    public Class<JsonNull> getJsonType() {
        return JsonNull.class;
    }

    @Override
    public Object decode(JsonNull value) {
        return toJson(value);
    }

    /**
     * encode ignores its argument, so even a non-null value yields a JsonNull.
     */
    @Override
    public JsonNull encode(Object value) {
        return fromJson(value);
    }

    @Override
    public Class<Object> getSourceType() {
        return getJavaType();
    }

    @Override
    public Class<JsonNull> getTargetType() {
        return getJsonType();
    }
}
