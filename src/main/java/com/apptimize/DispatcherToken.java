/*
 * A class with only a private constructor that no code here calls, so null is the only value a
 * caller can pass.
 */
package com.apptimize;

// Marks LifecycleDispatcher's package constructor; callers pass null.
final class DispatcherToken {
    private DispatcherToken() {
    }
}
