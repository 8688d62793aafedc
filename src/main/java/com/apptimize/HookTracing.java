/*
 * One static tracer slot, null unless assigned. begin takes the method and argument count, and end
 * takes nothing.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Optional tracer around each hooked call's dispatch; none by default.
 */
abstract class HookTracing {
    static HookTracing tracer = null;

    abstract void begin(Method method, int argCount);

    abstract void end();
}
