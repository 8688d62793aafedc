package com.apptimize;

import android.app.Activity;

// Keeps the editor connection to the time an activity of the app is in the foreground.
class DispatcherLifecycleListener implements ActivityListener {
    final MessageDispatcher outer;

    DispatcherLifecycleListener(MessageDispatcher outer, Void unused) {
        this.outer = outer;
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        outer.setSuspended(false);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        outer.setSuspended(true);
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
