package com.apptimize;

import android.app.Activity;

// Keeps the editor connection to the time an activity of the app is in the foreground.
class DispatcherLifecycleListener extends BaseActivityListener {
    final MessageDispatcher outer;

    DispatcherLifecycleListener(MessageDispatcher outer, Void unused) {
        this.outer = outer;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        outer.setSuspended(false);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        outer.setSuspended(true);
    }
}
