package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

// Binds names to methods of a target object; build() gives the PendingCallback that calls them
// by name on an executor.
class CallbackBinder {
    private final Object target;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    CallbackBinder(Object target) {
        this.target = target;
    }

    CallbackBinder bind(String name, Method method) {
        method.setAccessible(true);
        methods.put(name, method);
        return this;
    }

    PendingCallback build(Analytics.Worker executor) {
        return new PendingCallback(target, new HashMap<String, Method>(methods), executor);
    }
}
