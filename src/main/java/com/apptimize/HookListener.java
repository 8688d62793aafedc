/*
 * Base for receivers of hooked-method calls. The two static switches, singlePass and bypass, are
 * shared by every listener rather than held per instance.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Receives calls of a hooked method, after the original method has run.
 */
abstract class HookListener {
    static boolean singlePass;
    static boolean bypass;

    /**
     * @param method the hooked method
     * @param thisObject the receiver, or null for a static method
     * @param args the call's arguments
     * @param result what the original method returned
     */
    abstract void onHookedCall(Method method, Object thisObject, Object[] args, Object result);
}
