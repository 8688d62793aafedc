/*
 * Generic callback that writes a value of type V into a target of type T.
 */
package com.apptimize;

// Writes a value of type V to a target of type T.
public interface Setter<V, T> {
    void set(T target, V value);
}
