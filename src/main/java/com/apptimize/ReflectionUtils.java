/*
 * Name-based class checks and method lookup by reflection.
 */
package com.apptimize;

import java.lang.reflect.Method;

class ReflectionUtils {
    // True if the object's class or one of its superclasses has the given name
    static boolean isInstanceOf(Object object, String className) {
        if (object == null) {
            return false;
        }
        // Matches exact binary names and walks superclasses only, so an interface name never
        // matches and a nested class needs its "Outer$Inner" form.
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    static Method getMethod(Class<?> type, String name, Class<?>[] args) throws NoSuchMethodException {
        return MethodLookup.find(type, name, args);
    }
}
