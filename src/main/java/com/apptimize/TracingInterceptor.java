/*
 * For ServerConfig requests only, starts a Trace, installs a handler chain whose callback holds
 * that trace and this interceptor, and applies the trace data to the SDK parameters. Every request
 * then continues to next.run.
 */
package com.apptimize;

public class TracingInterceptor implements Interceptor {
    SdkParametersManager sdkParameters;

    public static boolean enabled;

    public TracingInterceptor(SdkParametersManager sdkParameters) {
        this.sdkParameters = sdkParameters;
    }

    @Override
    public void intercept(Config request, BaseRunnable next) {
        if (request instanceof ServerConfig) {
            final Trace trace = Trace.begin();
            ServerConfig parser = (ServerConfig) request;
            parser.setChain(new HandlerChain(new TraceCallback(this, trace)));
            sdkParameters.apply(trace.getData());
        }
        next.run();
    }

    @Override
    public void passThrough(Config request, BaseRunnable next) {
        next.run();
    }
}
