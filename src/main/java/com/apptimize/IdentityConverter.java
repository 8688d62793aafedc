/*
 * A converter that passes values through unchanged in both directions. It reports the Class given
 * to of() as both its Java type and its JSON type, and encode, decode and the source and target
 * type getters delegate to those methods.
 */
package com.apptimize;

public class IdentityConverter<T> implements Converter<T, T> {
    private IdentityConverter(Class<T> clazz) {
        this.type = clazz;
    }
    public static <T> IdentityConverter<T> of(Class<T> clazz) {
        return new IdentityConverter<>(clazz);
    }

    @Override
    public T toJson(T value) {
        return value;
    }

    @Override
    public T fromJson(T value) {
        return value;
    }

    @Override
    public Class<T> getJavaType() {
        return this.type;
    }

    @Override
    public Class<T> getJsonType() {
        return this.type;
    }

    private Class<T> type;

    /**
     * decode maps to toJson and encode maps to fromJson, and both return the value itself.
     */
    @Override
    public T decode(T value) {
        return toJson(value);
    }

    @Override
    public T encode(T value) {
        return fromJson(value);
    }

    @Override
    public Class<T> getSourceType() {
        return getJavaType();
    }

    @Override
    public Class<T> getTargetType() {
        return getJsonType();
    }
}
