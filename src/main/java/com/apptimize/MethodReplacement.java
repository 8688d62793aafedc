/*
 * A single-method callback that gets the hooked method, its receiver and the original result.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Gives the result of a hooked method in place of the original's.
 */
interface MethodReplacement {
    Object replace(Method method, Object thisObject, Object originalResult);
}
