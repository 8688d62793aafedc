/*
 * Replaces InterceptorTask's two hooks. next builds the continuation with
 * StateManager.createFallbackCallback from the request, the rest of the chain and the work. pass
 * hands that continuation, together with the request, to the interceptor's passThrough.
 */
package com.apptimize;

/**
 * Like {@link InterceptorTask}, for work that only reads the state: each interceptor is asked to let
 * the request pass through.
 */
class AsyncInterceptorTask extends InterceptorTask {
    static final String TAG = AsyncInterceptorTask.class.getSimpleName();

    AsyncInterceptorTask(Chain<Interceptor> chain, BaseRunnable work, Config request) {
        super(chain, work, request);
    }

    @Override
    BaseRunnable next() {
        return StateManager.createFallbackCallback(this.request, this.chain.tail(), this.work);
    }

    @Override
    @SuppressWarnings("unchecked")
    void pass(Interceptor interceptor, BaseRunnable next) {
        interceptor.passThrough(this.request, next);
    }
}
