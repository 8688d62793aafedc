/*
 * Subclasses supply get and set, which take the view and an untyped value.
 */
package com.apptimize;

// A property that one of the *Handlers classes reads and writes on views of class S.
abstract class PropertyHandler<S> {
    abstract Object get(S view);

    abstract void set(S view, Object value);
}
