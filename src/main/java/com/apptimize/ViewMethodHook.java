/*
 * Forwards each hooked call on a view to every listener registered on the shared
 * ViewHookInstaller, and skips calls whose receiver is not a View.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/**
 * Hook on a hookable view's methods: tells the installer's listeners that the view changed.
 */
class ViewMethodHook extends HookListener {
    final ViewHookInstaller outer;

    ViewMethodHook(ViewHookInstaller outer) {
        this.outer = outer;
    }

    @Override
    void onHookedCall(Method method, Object thisObject, Object[] args, Object result) {
        // A static call passes a null receiver, and instanceof is false for null, so such calls
        // notify no one.
        if (!(thisObject instanceof View)) {
            return;
        }
        for (ViewHookListener listener : outer.listeners) {
            listener.onViewChanged((View) thisObject);
        }
    }
}
