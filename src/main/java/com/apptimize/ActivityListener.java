/*
 * Mirrors the platform's activity lifecycle callbacks with one method each, but passes only the
 * activity: the created and save-state callbacks get no Bundle.
 */
package com.apptimize;

import android.app.Activity;

// Receives the activity callbacks that ApptimizeRuntime's LifecycleDispatcher fans out.
interface ActivityListener {
    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivitySaveInstanceState(Activity activity);

    void onActivityDestroyed(Activity activity);
}
