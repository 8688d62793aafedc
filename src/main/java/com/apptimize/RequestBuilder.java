package com.apptimize;

public abstract class RequestBuilder<T extends RequestBuilder<T>> extends Builder<T, RequestSpec> {
    private long timeoutMillis;
    private Callback handler;

    public RequestBuilder(BuilderContext context) {
        super(context);
    }

    @SuppressWarnings("unchecked")
    public T withTimeout(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        return (T) self();
    }

    @SuppressWarnings("unchecked")
    public T withHandler(Callback handler) {
        this.handler = handler;
        return (T) self();
    }

    @Override
    public RequestSpec build() {
        return new RequestSpec(this);
    }
}
