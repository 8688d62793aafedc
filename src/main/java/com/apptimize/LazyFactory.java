/*
 * Subclasses supply create, and get is synchronized so that concurrent first calls create the
 * value only once.
 */
package com.apptimize;

// Creates its value on first use and keeps it.
abstract class LazyFactory<T> {
    private T value;

    public abstract T create();

    public synchronized T get() {
        // A null from create is not remembered, so create runs again on the next get.
        if (value == null) {
            value = create();
        }
        return value;
    }
}
