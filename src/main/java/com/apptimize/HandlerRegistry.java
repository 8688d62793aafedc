/*
 * Keeps one ordered list of property targets and looks them up per view. register wraps a name,
 * view class, value class and handler in a MethodTarget and appends it. getTargets and find scan
 * that list in registration order and keep targets whose appliesTo accepts the view. The stored
 * hookContext is set here but read by no method in this class.
 */
package com.apptimize;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

// The view properties that changes can set, registered by the *Handlers classes.
class HandlerRegistry {
    /**
     * Registration order is kept, so when two targets share a name and both apply to a view, find
     * returns the one registered first.
     */
    private final List<MethodTarget<?, ?, ?>> targets = new ArrayList<>();
    private HookContext hookContext;

    void setHookContext(HookContext hookContext) {
        this.hookContext = hookContext;
    }

    <S, T> void register(String name, Class<S> viewClass, Class<T> valueClass, PropertyHandler<? super S> handler) {
        targets.add(new MethodTarget<S, T, Object>(name, viewClass, valueClass, handler));
    }

    List<MethodTarget<?, ?, ?>> getTargets(View view) {
        List<MethodTarget<?, ?, ?>> result = new ArrayList<>();
        for (MethodTarget<?, ?, ?> target : targets) {
            if (target.appliesTo(view)) {
                result.add(target);
            }
        }
        return result;
    }

    /**
     * Returns null when no registered target has that name and also applies to the view, so
     * callers must check for null.
     */
    MethodTarget<?, ?, ?> find(View view, String name) {
        for (MethodTarget<?, ?, ?> target : targets) {
            if (target.getName().equals(name) && target.appliesTo(view)) {
                return target;
            }
        }
        return null;
    }
}
