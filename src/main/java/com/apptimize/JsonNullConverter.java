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
}
