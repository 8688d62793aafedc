/*
 * bind registers through the inherited table and returns the binder, so calls chain before build.
 */
package com.apptimize;

import java.lang.reflect.Method;

// Binds names to methods of a target object; build() gives the PendingCallback that calls them
// by name on an executor.
class CallbackBinder extends MethodTable<CallbackBinder> {
    CallbackBinder(Object target) {
        super(target);
    }

    CallbackBinder bind(String name, Method method) {
        return register(name, method);
    }

    /**
     * The callback shares this table, not a copy.
     */
    PendingCallback build(Analytics.Worker executor) {
        return new PendingCallback(this, executor);
    }
}
