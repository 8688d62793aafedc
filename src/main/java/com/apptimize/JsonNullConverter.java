package com.apptimize;

import org.json.JSONObject;

public class JsonNullConverter implements Converter<Object, JsonValue> {
    @Override
    public Object toJson(JsonValue value) {
        return JSONObject.NULL;
    }

    @Override
    public JsonValue fromJson(Object value) {
        return new JsonValue();
    }

    @Override
    public Class<Object> getJavaType() {
        return Object.class;
    }

    @Override
    public Class<JsonValue> getJsonType() {
        return JsonValue.class;
    }

    @Override
    public Object decode(JsonValue value) {
        return toJson(value);
    }

    @Override
    public JsonValue encode(Object value) {
        return fromJson(value);
    }

    @Override
    public Class<Object> getSourceType() {
        return getJavaType();
    }

    @Override
    public Class<JsonValue> getTargetType() {
        return getJsonType();
    }
}
