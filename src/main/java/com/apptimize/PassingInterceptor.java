/*
 * intercept and passThrough both run next at once on the calling thread and ignore the request;
 * subclasses inherit this.
 */
package com.apptimize;

// An interceptor that lets every request on: the stages that sit in the chain for another purpose.
abstract class PassingInterceptor implements Interceptor<Config, BaseRunnable> {
    @Override
    public void intercept(Config request, BaseRunnable next) {
        next.run();
    }

    @Override
    public void passThrough(Config request, BaseRunnable next) {
        next.run();
    }
}
