/*
 * Walks a class and then its superclasses to find a declared method of any visibility, matching
 * the name and the exact parameter types.
 */
package com.apptimize;

import java.lang.reflect.Method;

class MethodLookup {
    /**
     * Finds a method declared by {@code type} or one of its superclasses, made accessible.
     */
    static Method find(Class<?> type, String name, Class<?>... args) throws NoSuchMethodException {
        // getDeclaredMethod sees only one class's own methods, hence the walk; the nearest match
        // wins, so an override hides the superclass version.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, args);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignore) {
                // look in the superclass
            }
        }
        // Reached when no class in the chain declares the method; interfaces are never searched.
        throw new NoSuchMethodException(type + "." + name);
    }
}
