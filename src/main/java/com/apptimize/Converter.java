package com.apptimize;

/**
 * Converts between a Java value (A) and its JSON form (B). Implementations name the pair either
 * toJson/fromJson/getJavaType/getJsonType or decode/encode/getSourceType/getTargetType; each pair
 * defaults to the other, so an implementation gives one of them.
 */
public interface Converter<A, B> {
    default A toJson(B value) {
        return decode(value);
    }

    default B fromJson(A value) {
        return encode(value);
    }

    default Class<A> getJavaType() {
        return getSourceType();
    }

    default Class<B> getJsonType() {
        return getTargetType();
    }

    default A decode(B value) {
        return toJson(value);
    }

    default B encode(A value) {
        return fromJson(value);
    }

    default Class<A> getSourceType() {
        return getJavaType();
    }

    default Class<B> getTargetType() {
        return getJsonType();
    }
}
