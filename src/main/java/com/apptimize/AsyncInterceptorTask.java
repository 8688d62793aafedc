package com.apptimize;

/**
 * Like {@link InterceptorTask}, for work that only reads the state: each interceptor is asked to let
 * the request pass through.
 */
class AsyncInterceptorTask extends BaseRunnable {
    static final String TAG = AsyncInterceptorTask.class.getSimpleName();
    final Chain<Interceptor> chain;
    final BaseRunnable work;
    final Request request;

    AsyncInterceptorTask(Chain<Interceptor> chain, BaseRunnable work, Request request) {
        this.chain = chain;
        this.work = work;
        this.request = request;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        if (this.chain.isEmpty()) {
            this.work.run();
            return;
        }
        Interceptor interceptor = this.chain.head();
        BaseRunnable next = StateManager.createFallbackCallback(this.request, this.chain.tail(), this.work);
        if (interceptor == null) {
            next.run();
            return;
        }
        interceptor.passThrough(this.request, next);
    }
}
