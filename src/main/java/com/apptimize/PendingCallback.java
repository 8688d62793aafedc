/*
 * Runs a named method from the method table later, on a worker. addEntry checks the name at once,
 * so an unknown name is logged and dropped on the caller's thread. A known name is wrapped in a
 * CallTask and posted to LibraryThreads.DEFAULT, and the task's run comes back to call.
 */
package com.apptimize;

// Calls a method bound by CallbackBinder, by its name, on the executor's worker.
class PendingCallback {
    private static final String TAG = PendingCallback.class.getSimpleName();

    private final MethodTable<?> methods;
    private final Analytics.Worker executor;

    PendingCallback(MethodTable<?> methods, Analytics.Worker executor) {
        this.methods = methods;
        this.executor = executor;
    }

    void addEntry(String name, Object... args) {
        if (!methods.has(name)) {
            ApptimizeLog.logError(TAG, name);
            return;
        }
        executor.post(LibraryThreads.DEFAULT, new CallTask(this, name, args));
    }

    void call(String name, Object[] args) {
        // invoke hands back the failure rather than throwing it, and null means the call
        // succeeded, so a failing method is logged here and never reaches the worker.
        Throwable failure = methods.invoke(name, args);
        if (failure != null) {
            ApptimizeLog.logErrorWithThrowable(TAG, name, failure);
        }
    }

    // Makes the call on the worker.
    static final class CallTask extends BaseRunnable {
        final PendingCallback outer;
        final String name;
        final Object[] args;

        CallTask(PendingCallback outer, String name, Object[] args) {
            this.outer = outer;
            this.name = name;
            this.args = args;
        }

        @Override
        public void run() {
            outer.call(name, args);
        }
    }
}
