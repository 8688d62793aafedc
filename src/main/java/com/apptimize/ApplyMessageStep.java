/*
 * Waits in the activity queue as a callback; once an activity is current, it passes that activity
 * and the command's JSON to the delegate owner's applyConfig.
 */
package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

// Applies the changes an editor's command carries to the current activity.
final class ApplyMessageStep extends ActivityCallback {
    final DispatcherDelegate delegate;
    final JSONObject message;

    ApplyMessageStep(DispatcherDelegate delegate, JSONObject message) {
        this.delegate = delegate;
        this.message = message;
    }

    @Override
    void run(Activity activity) {
        delegate.owner.applyConfig(activity, message);
    }
}
