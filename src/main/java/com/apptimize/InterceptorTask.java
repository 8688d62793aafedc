/*
 * Runs one step of an interceptor chain. An empty chain runs the guarded work directly. Otherwise
 * the head gets the request together with a continuation that StateManager.nextCallback builds
 * from the tail and the work. A null head is skipped by running that continuation at once. The
 * work therefore runs only if every interceptor calls its next.
 */
package com.apptimize;

/**
 * Passes a request through the first interceptor of a chain; the interceptor runs the task for
 * the rest of the chain, and the end of the chain runs the guarded work.
 */
class InterceptorTask extends BaseRunnable {
    static final String TAG = InterceptorTask.class.getSimpleName();
    final Chain<Interceptor> chain;
    final BaseRunnable work;
    final Config request;

    InterceptorTask(Chain<Interceptor> chain, BaseRunnable work, Config request) {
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
        // The continuation is built before the null check, so a null head still advances the chain
        // instead of ending it.
        BaseRunnable next = this.next();
        if (interceptor == null) {
            next.run();
            return;
        }
        this.pass(interceptor, next);
    }

    BaseRunnable next() {
        return StateManager.nextCallback(this.request, this.chain.tail(), this.work);
    }

    @SuppressWarnings("unchecked")
    void pass(Interceptor interceptor, BaseRunnable next) {
        interceptor.intercept(this.request, next);
    }
}
