/*
 * Builds StrictMode thread policies; each call returns a new policy that permits every checked
 * operation.
 */
package com.apptimize;

import android.os.StrictMode;

class ThreadPolicies {
    // A thread policy that lets everything through, for the payload writes while loading hooks
    static StrictMode.ThreadPolicy permissive() {
        return new StrictMode.ThreadPolicy.Builder().permitAll().build();
    }
}
