/*
 * Any Throwable, Errors included, turns into either the fallback or a RuntimeException.
 */
package com.apptimize;

import java.util.concurrent.Callable;

/**
 * Runs a call so that its failure cannot escape into the caller (hooked app code).
 */
class SafeInvoker {
    /**
     * @param tag log tag for a failure
     * @param fallback what to return when the call fails
     * @param call the work
     * @param rethrow whether a failure is thrown on instead of logged
     */
    static Object invoke(String tag, Object fallback, Callable<Object> call, boolean rethrow) {
        try {
            return call.call();
        } catch (Throwable t) {
            if (rethrow) {
                // The original is kept as the cause, so its stack survives; no log line is written
                // in this branch.
                throw new RuntimeException(t);
            }
            ApptimizeLog.logErrorWithThrowable(tag, String.valueOf(t), t);
            return fallback;
        }
    }
}
