/*
 * Runs after the hooked factory returns: result is the created item, args[0] the container and
 * args[1] the position.
 */
package com.apptimize;

import android.view.ViewGroup;

import java.lang.reflect.Method;

/**
 * Hook on a container's (ViewGroup, int) item factory: remembers each created item's position
 * and tells the installer's listeners.
 */
class ChildViewHook extends HookListener {
    final ViewHookInstaller outer;

    ChildViewHook(ViewHookInstaller outer) {
        this.outer = outer;
    }

    @Override
    void onHookedCall(Method method, Object thisObject, Object[] args, Object result) {
        // A call that produced nothing, or that lacks the container and position arguments, is
        // ignored.
        if (result == null || args.length < 2) {
            return;
        }
        int position = (Integer) args[1];
        // The position is stored before the listeners run, so they can already look it up.
        outer.viewIndices.put(result, position);
        for (ViewHookListener listener : outer.listeners) {
            listener.onItemCreated(result, (ViewGroup) args[0], position);
        }
    }
}
