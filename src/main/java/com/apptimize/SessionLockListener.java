/*
 * Callback for a session lock request: onStateChange when it is granted, onTimeout when it is
 * refused.
 */
package com.apptimize;

// Answer to a request for the session lock: granted, or refused (try again later).
interface SessionLockListener {
    void onStateChange();

    void onTimeout();
}
