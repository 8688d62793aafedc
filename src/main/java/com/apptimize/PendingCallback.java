package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;

// Calls a method bound by CallbackBinder, by its name, on the executor's worker.
class PendingCallback {
    private static final String TAG = PendingCallback.class.getSimpleName();

    private final Object target;
    private final Map<String, Method> methods;
    private final Analytics.Worker executor;

    PendingCallback(Object target, Map<String, Method> methods, Analytics.Worker executor) {
        this.target = target;
        this.methods = methods;
        this.executor = executor;
    }

    void addEntry(final String name, final Object... args) {
        final Method method = methods.get(name);
        if (method == null) {
            ApptimizeLog.logError(TAG, name);
            return;
        }
        executor.post(MainThread.DEFAULT, new Runnable() {
            @Override
            public void run() {
                try {
                    method.invoke(target, args);
                } catch (Exception e) {
                    ApptimizeLog.logErrorWithThrowable(TAG, name, e);
                }
            }
        });
    }
}
