package com.apptimize;

public class TracingInterceptor implements Interceptor {
    SdkParametersManager sdkParameters;

    public static boolean enabled;

    public TracingInterceptor(SdkParametersManager sdkParameters) {
        this.sdkParameters = sdkParameters;
    }

    @Override
    public void intercept(Request request, BaseRunnable next) {
        if (request instanceof ResponseParser) {
            final Trace trace = Trace.begin();
            ResponseParser parser = (ResponseParser) request;
            parser.setChain(new HandlerChain(new TraceCallback(this, trace)));
            sdkParameters.apply(trace.getData());
        }
        next.run();
    }

    @Override
    public void passThrough(Request request, BaseRunnable next) {
        next.run();
    }
}
