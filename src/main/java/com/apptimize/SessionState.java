/*
 * Lifecycle stages of a Session; markConnected records the current time in milliseconds through
 * Diagnostics.
 */
package com.apptimize;

// Stages of a session.
enum SessionState {
    STARTING,
    RUNNING,
    PAUSED;

    // The editor said the connection is ready.
    static void markConnected() {
        Diagnostics.record(String.valueOf(System.currentTimeMillis()));
    }
}
