/*
 * Forwards app lifecycle callbacks to an ExperimentManager: it flushes or starts the manager's
 * event queue, pauses its scheduler on background, and keeps a pending count that rises by one on
 * each resume and falls by one on pause or background. Every callback does nothing once the
 * manager is shut down.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;

class ActivityLifecycleListener implements LifecycleReceiver {

    final ExperimentManager manager;

    ActivityLifecycleListener(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onAppBackground() {
        if (manager.isShutdown) return;
        manager.eventQueue.flush();
        manager.scheduler.pause();
        manager.adjustPendingCount(-1);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (manager.isShutdown) return;
        manager.eventQueue.start();
        // In sandbox mode, experiments refresh only when AppUtils reports the activity as
        // explicitly enabled.
        if (!manager.sandbox || AppUtils.isExplicitlyEnabled(activity)) {
            manager.refreshExperiments(Collections.<String, Object>emptyMap(),
                    Collections.<String, Object>emptyMap());
        }
        manager.adjustPendingCount(1);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (manager.isShutdown) return;
        manager.eventQueue.start();
        manager.adjustPendingCount(-1);
    }
}
