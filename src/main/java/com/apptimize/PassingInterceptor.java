package com.apptimize;

// An interceptor that lets every request on: the stages that sit in the chain for another purpose.
abstract class PassingInterceptor implements Interceptor<Request, BaseRunnable> {
    @Override
    public void intercept(Request request, BaseRunnable next) {
        next.run();
    }

    @Override
    public void passThrough(Request request, BaseRunnable next) {
        next.run();
    }
}
