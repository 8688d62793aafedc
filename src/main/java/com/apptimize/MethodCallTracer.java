/*
 * Writes one debug log line per recorded call: the target's property name followed by the method's
 * string form.
 */
package com.apptimize;

import java.lang.reflect.Method;

// Logs hooked property calls when DebugFlags.traceMethodCalls is on.
final class MethodCallTracer {
    private static final String TAG = MethodCallTracer.class.getSimpleName();

    private MethodCallTracer() {
    }

    static void record(MethodTarget target, Method method) {
        ApptimizeLog.logDebug(TAG, target.getName() + " " + method);
    }
}
