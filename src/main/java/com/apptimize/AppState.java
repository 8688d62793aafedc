/*
 * Static, so LifecycleDispatcher reads it without an instance; as a static boolean it starts out
 * false.
 */
package com.apptimize;

// Control flag that LifecycleDispatcher tests and nothing sets.
final class AppState {
    static boolean flowFlag;
}
