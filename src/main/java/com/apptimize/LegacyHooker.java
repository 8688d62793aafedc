/*
 * Adds nothing to ReflectiveHooker; it passes the dex class and the analytics straight through to
 * it.
 */
package com.apptimize;

/**
 * HookBackend for devices before API 21, over the older dex class (see ReflectiveHooker).
 */
class LegacyHooker extends ReflectiveHooker {
    LegacyHooker(Class<?> dexClass, Analytics analytics) {
        super(dexClass, analytics);
    }
}
