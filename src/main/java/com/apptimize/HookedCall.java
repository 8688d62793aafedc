/*
 * Captures one hooked invocation so it can run later as a Callable. call forwards the stored
 * receiver, method, original result and arguments to HookManager.invokeHooked and returns what
 * that returns.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/**
 * One call of a hooked method coming back from the backend, handed to its listeners.
 */
class HookedCall implements Callable<Object> {
    final Method method;
    final Object thisObject;
    final Object result;
    final Object[] args;

    HookedCall(Method method, Object thisObject, Object result, Object[] args) {
        this.method = method;
        this.thisObject = thisObject;
        this.result = result;
        this.args = args;
    }

    @Override
    public Object call() {
        // invokeHooked takes the receiver before the method, an order that differs from this
        // constructor's.
        return HookManager.invokeHooked(thisObject, method, result, args);
    }
}
