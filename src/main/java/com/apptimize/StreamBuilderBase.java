/*
 * Passes the BuilderContext up to RequestBuilder and binds the self type T, so subclass builder
 * methods can return the subclass.
 */
package com.apptimize;

/** The base of builders whose events are {@link RequestSpec}s. */
abstract class StreamBuilderBase<T extends StreamBuilderBase<T>> extends RequestBuilder<T> {
    protected StreamBuilderBase(BuilderContext context) {
        super(context);
    }
}
