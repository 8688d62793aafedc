/*
 * Declares a two-way conversion contract, with the type tokens of both sides, offered under two
 * sets of names.
 */
package com.apptimize;

/**
 * Converts between a Java value (A) and its JSON form (B). The pairs toJson/fromJson/getJavaType/getJsonType
 * and decode/encode/getSourceType/getTargetType are the same calls under two names; an implementation
 * writes one of them and has the other call it.
 */
public interface Converter<A, B> {
    A toJson(B value);

    B fromJson(A value);

    /**
     * The class tokens describe both sides at run time, because the type parameters are erased.
     */
    Class<A> getJavaType();

    Class<B> getJsonType();

    A decode(B value);

    B encode(A value);

    Class<A> getSourceType();

    Class<B> getTargetType();
}
