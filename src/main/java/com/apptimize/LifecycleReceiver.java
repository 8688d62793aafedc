/*
 * Callbacks for the app going to the background and for an activity resuming or pausing.
 */
package com.apptimize;

import android.app.Activity;

// Receives the app's lifecycle (ActivityLifecycleListener).
interface LifecycleReceiver {
    void onAppBackground();

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);
}
