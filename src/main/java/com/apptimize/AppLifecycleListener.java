/*
 * Counts started activities to notice when none is left, and passes resumes, pauses and that
 * moment on to the registered receivers. Each resume also tells the environment's lifecycle that
 * an activity is shown, which ends setup's wait for the configuration.
 */
package com.apptimize;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// The start's activity listener: tells the environment an activity is shown, and hands resumes,
// pauses and the app's going to the background to the lifecycle receivers registered with it.
final class AppLifecycleListener extends BaseActivityListener implements LifecycleRegistrar {
    /**
     * Copy-on-write, so a receiver added during a fan-out does not disturb the loop, which sees
     * the list as it was when the loop began.
     */
    private final List<LifecycleReceiver> receivers = new CopyOnWriteArrayList<LifecycleReceiver>();
    private int started;

    @Override
    public void addReceiver(LifecycleReceiver receiver) {
        receivers.add(receiver);
    }


    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Apptimize.platform.getLifecycle().onActivityShown();
        for (LifecycleReceiver receiver : receivers) {
            receiver.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (LifecycleReceiver receiver : receivers) {
            receiver.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The app counts as backgrounded only when the count falls from 1 to 0. With two
        // activities started, the first stop leaves 1 and reports nothing, and the second stop
        // reports. A stop while the count is already 0 is ignored rather than driving the count
        // negative.
        if (started > 0 && --started == 0) {
            for (LifecycleReceiver receiver : receivers) {
                receiver.onAppBackground();
            }
        }
    }
}
