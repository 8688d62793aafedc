package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

// Collects the methods of a target that a BridgeInvoker may call by name.
class BridgeInvokerBuilder {
    private final Object target;
    private final Map<String, Method> methods = new HashMap<>();

    BridgeInvokerBuilder(Object target) {
        this.target = target;
    }

    BridgeInvokerBuilder register(String name, Method method) {
        methods.put(name, method);
        return this;
    }

    BridgeInvoker build(ApptimizeManager channel) {
        return new BridgeInvoker(target, methods, channel);
    }
}
