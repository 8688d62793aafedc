/*
 * Every callback gets only the Activity and does nothing. The class stays abstract, so it cannot
 * be created directly even though it leaves no method to implement.
 */
package com.apptimize;

import android.app.Activity;

// An ActivityListener that ignores every callback: listeners override only the ones they use.
abstract class BaseActivityListener implements ActivityListener {
    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
