/*
 * Both methods take the request and the runnable that continues the chain. InterceptorTask calls
 * only intercept.
 */
package com.apptimize;

/**
 * A stage that a request passes through before the work it guards runs.
 * An interceptor calls {@code next.run()} to let the request go on; PassingInterceptor lets every request on.
 */
public interface Interceptor<R extends Config, N extends BaseRunnable> {
    void intercept(R request, N next);

    void passThrough(R request, N next);
}
