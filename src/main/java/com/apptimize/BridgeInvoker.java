/*
 * Built by BridgeInvokerBuilder from a method table. The channel decides where the call runs, and
 * failures are logged, never thrown to the caller.
 */
package com.apptimize;

/**
 * Calls a registered method of its target by name: in the process that holds the state (the local
 * one) it invokes the method itself, elsewhere it hands the call to the process manager.
 */
class BridgeInvoker {
    private static final String TAG = BridgeInvoker.class.getSimpleName();

    private final MethodTable<?> methods;
    private final ApptimizeManager channel;

    BridgeInvoker(MethodTable<?> methods, ApptimizeManager channel) {
        this.methods = methods;
        this.channel = channel;
    }

    void invoke(String name, Object... args) {
        // A null channel counts as local, so the method runs here. A remote call is recorded under
        // the target's simple class name and never also run locally.
        if (channel != null && !channel.isLocal()) {
            channel.recordEvent(methods.target.getClass().getSimpleName(), name, 0L, args);
            return;
        }
        if (!methods.has(name)) {
            ApptimizeLog.logLocalError(TAG, name);
            return;
        }
        // The table returns the failure instead of throwing it, so an error in the called method
        // is only logged.
        Throwable failure = methods.invoke(name, args);
        if (failure != null) {
            ApptimizeLog.logLocalErrorWithThrowable(TAG, name, failure);
        }
    }
}
