/*
 * Maps names to reflective methods of one target object, so callers can call those methods by
 * string without holding Method references. The self type parameter lets register return the
 * subclass, so calls can be chained.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

// The methods of a target that may be called by name: the builders (BridgeBuilder, BridgeInvokerBuilder,
// CallbackBinder) register them, and what they build (ReplicatedState, BridgeInvoker, PendingCallback) calls them.
class MethodTable<B extends MethodTable<B>> {
    final Object target;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    MethodTable(Object target) {
        this.target = target;
    }

    // Names a method of the target.
    @SuppressWarnings("unchecked")
    B register(String name, Method method) {
        // Made accessible once here, so that invoke can reach private methods.
        method.setAccessible(true);
        // Registering the same name again replaces the earlier method.
        methods.put(name, method);
        return (B) this;
    }

    boolean has(String name) {
        return methods.containsKey(name);
    }

    // Calls the named method on the target; gives what it threw, or null.
    Throwable invoke(String name, Object[] args) {
        // The name must already be registered; the method's return value is discarded.
        try {
            methods.get(name).invoke(target, args);
            return null;
        } catch (IllegalAccessException e) {
            return e;
        } catch (InvocationTargetException e) {
            // The method's own exception is unwrapped, so callers see e.g. the
            // IllegalStateException it threw rather than the InvocationTargetException wrapper.
            return e.getCause();
        }
    }
}
