package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Calls a registered method of its target by name: in the process that holds the state (the local
 * one) it invokes the method itself, elsewhere it hands the call to the process manager.
 */
class BridgeInvoker {
    private static final String TAG = BridgeInvoker.class.getSimpleName();

    private final Object target;
    private final Map<String, Method> methods;
    private final ApptimizeManager channel;

    BridgeInvoker(Object target, Map<String, Method> methods, ApptimizeManager channel) {
        this.target = target;
        this.methods = methods;
        this.channel = channel;
    }

    void invoke(String name, Object... args) {
        if (channel != null && !channel.isLocal()) {
            channel.recordEvent(target.getClass().getSimpleName(), name, 0L, args);
            return;
        }
        Method method = methods.get(name);
        if (method == null) {
            ApptimizeLog.logLocalError(TAG, name);
            return;
        }
        try {
            method.setAccessible(true);
            method.invoke(target, args);
        } catch (IllegalAccessException e) {
            ApptimizeLog.logLocalErrorWithThrowable(TAG, name, e);
        } catch (InvocationTargetException e) {
            ApptimizeLog.logLocalErrorWithThrowable(TAG, name, e.getCause());
        }
    }
}
