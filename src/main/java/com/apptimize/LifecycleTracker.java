/*
 * Fans each activity start and stop out to its listeners, and records a start with analytics
 * before any listener runs.
 */
package com.apptimize;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Tells its listeners when activities start and stop; a started activity counts as shown.
class LifecycleTracker {
    final Analytics analytics;
    /**
     * Copy-on-write lets listeners be added from any thread while a loop is running; each loop
     * sees the list as it was when the loop began.
     */
    private final List<TrackerListener> listeners = new CopyOnWriteArrayList<>();

    LifecycleTracker(ActivityRunner runner, Analytics analytics) {
        this.analytics = analytics;
    }

    void addListener(TrackerListener listener) {
        listeners.add(listener);
    }

    void onStarted(Activity activity) {
        analytics.getLifecycle().onActivityShown();
        for (TrackerListener listener : listeners) {
            listener.onStarted(activity);
        }
    }

    /**
     * Stops are not recorded with analytics; only the listeners are told.
     */
    void onStopped(Activity activity) {
        for (TrackerListener listener : listeners) {
            listener.onStopped(activity);
        }
    }
}
