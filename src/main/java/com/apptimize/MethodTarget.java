/*
 * Binds a property name to a view class and a PropertyHandler, and casts the view to that class on
 * every read and write. Reads wrap handler failures in a TargetAccessException that carries the
 * property name. Writes first coerce numeric values to the declared value type.
 */
package com.apptimize;

import android.view.View;

// A property of views of class S, read and written through its handler; T is the value type on the
// view (V is kept for the form the view nodes name the class in).
class MethodTarget<S, T, V> {
    private final String name;
    private final Class<S> viewClass;
    private final Class<T> valueClass;
    private final PropertyHandler<? super S> handler;

    MethodTarget(String name, Class<S> viewClass, Class<T> valueClass, PropertyHandler<? super S> handler) {
        this.name = name;
        this.viewClass = viewClass;
        this.valueClass = valueClass;
        this.handler = handler;
    }

    String getName() {
        return name;
    }

    boolean appliesTo(View view) {
        // Subclass instances count too, so a target declared for View applies to every view.
        return viewClass.isInstance(view);
    }

    Object getValue(View view) throws TargetAccessException {
        try {
            // A view that is not an instance of viewClass throws ClassCastException here, and the
            // catch wraps that as well.
            return handler.get(viewClass.cast(view));
        } catch (RuntimeException e) {
            throw new TargetAccessException(name, e);
        }
    }

    void setValue(View view, Object value) {
        // Unlike in getValue, failures here are not wrapped and reach the caller as they are.
        handler.set(viewClass.cast(view), convert(value));
    }

    // JSON gives whole numbers as Integer or Long and text as String.
    private T convert(Object value) {
        if (value instanceof Number) {
            Number number = (Number) value;
            // E.g. a Long 12 for an Integer property becomes 12, and a Double 1.9 becomes 1 by
            // truncation.
            if (valueClass == Integer.class) {
                return valueClass.cast(number.intValue());
            }
            if (valueClass == Float.class) {
                return valueClass.cast(number.floatValue());
            }
        }
        // Every other combination must already match the type; e.g. a Double for a String property
        // throws ClassCastException.
        return valueClass.cast(value);
    }
}
