/*
 * Base for fluent request builders, where T is the concrete subclass. Each setter stores its value
 * and returns self() cast to T, so a chain keeps the subclass type. build passes the builder
 * itself to RequestSpec.
 */
package com.apptimize;

public abstract class RequestBuilder<T extends RequestBuilder<T>> extends Builder<T, RequestSpec> {
    private long timeoutMillis;
    private ExperimentRecord handler;

    public RequestBuilder(BuilderContext context) {
        super(context);
    }

    @SuppressWarnings("unchecked")
    public T withTimeout(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        return (T) self();
    }

    @SuppressWarnings("unchecked")
    public T withHandler(ExperimentRecord handler) {
        this.handler = handler;
        return (T) self();
    }

    @Override
    public RequestSpec build() {
        return new RequestSpec(this);
    }
}
