/*
 * Carries a hooked callback from ActivityEventHub.forwardEvent to ActivityEventHandler. Both
 * fields are final and set once, and the handler only logs them.
 */
package com.apptimize;

import android.app.Activity;

// An activity callback seen by the method hooks rather than by the registered lifecycle callbacks.
final class ActivityEvent {
    final Activity activity;
    final String callback;

    ActivityEvent(Activity activity, String callback) {
        this.activity = activity;
        this.callback = callback;
    }
}
