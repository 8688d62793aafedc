package com.apptimize;

import android.view.View;

// A property of views of class S, read through a getter and written through a setter. T is the
// value type on the view, V the type of the values reported for it.
class MethodTarget<S, T, V> {
    interface Getter<S, V> {
        V get(S view);
    }

    private final String name;
    private final Class<S> viewClass;
    private final Class<T> valueClass;
    private final Getter<S, V> getter;
    private final Setter<T, S> setter;

    MethodTarget(String name, Class<S> viewClass, Class<T> valueClass, Getter<S, V> getter, Setter<T, S> setter) {
        this.name = name;
        this.viewClass = viewClass;
        this.valueClass = valueClass;
        this.getter = getter;
        this.setter = setter;
    }

    String getName() {
        return name;
    }

    boolean appliesTo(View view) {
        return viewClass.isInstance(view);
    }

    V getValue(View view) throws TargetAccessException {
        try {
            return getter.get(viewClass.cast(view));
        } catch (RuntimeException e) {
            throw new TargetAccessException(name, e);
        }
    }

    void setValue(View view, Object value) {
        setter.set(viewClass.cast(view), convert(value));
    }

    // JSON gives whole numbers as Integer or Long and text as String.
    private T convert(Object value) {
        if (value instanceof Number) {
            Number number = (Number) value;
            if (valueClass == Integer.class) {
                return valueClass.cast(number.intValue());
            }
            if (valueClass == Float.class) {
                return valueClass.cast(number.floatValue());
            }
        }
        return valueClass.cast(value);
    }
}
