/*
 * Counts every hooked call and ignores the method, arguments and result.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Hook on a calendar method that HookManager calls twice: the first call shows hooks fire
 * (supported), a further call shows the hook stays in place across calls (active).
 */
class GregorianChangeListener extends HookListener {
    private int calls;

    @Override
    void onHookedCall(Method method, Object thisObject, Object[] args, Object result) {
        calls++;
        // Only the first call sets supported and every later call sets active, so a single call
        // leaves active unset.
        if (calls == 1) {
            HookManager.supported = true;
        } else {
            HookManager.active = true;
        }
    }
}
