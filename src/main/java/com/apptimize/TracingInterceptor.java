package com.apptimize;

public class TracingInterceptor implements Interceptor {
    SdkParametersManager tracer;

    public static boolean enabled;

    public TracingInterceptor(SdkParametersManager tracer) {
        this.tracer = tracer;
    }

    @Override
    public void intercept(Request request, BaseRunnable next) {
        if (request instanceof ResponseParser) {
            final Trace trace = Trace.begin();
            ResponseParser parser = (ResponseParser) request;
            parser.setChain(new HandlerChain(new TraceCallback(this, trace)));
            tracer.apply(trace.getData());
        }
        next.run();
    }

    @Override
    public void passThrough(Request request, BaseRunnable next) {
        next.run();
    }
}
