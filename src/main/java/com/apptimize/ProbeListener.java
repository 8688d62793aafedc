/*
 * Any hooked call with exactly one argument sets ready to true; a call with none, several or a
 * null array sets it back to false.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Sets HookManager.ready once the probe's hooked call arrives with its argument.
 */
class ProbeListener extends HookListener {
    @Override
    void onHookedCall(Method method, Object thisObject, Object[] args, Object result) {
        HookManager.ready = args != null && args.length == 1;
    }
}
