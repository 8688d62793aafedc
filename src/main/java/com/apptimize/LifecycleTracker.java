package com.apptimize;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Tells its listeners, on the runner, when activities start and stop; a started activity counts as shown.
class LifecycleTracker {
    final ActivityRunner runner;
    final Analytics analytics;
    private final List<TrackerListener> listeners = new CopyOnWriteArrayList<>();

    LifecycleTracker(ActivityRunner runner, Analytics analytics) {
        this.runner = runner;
        this.analytics = analytics;
    }

    void addListener(TrackerListener listener) {
        listeners.add(listener);
    }

    void onStarted(Activity activity) {
        if (analytics != null) {
            analytics.getLifecycle().onActivityShown();
        }
        for (TrackerListener listener : listeners) {
            listener.onStarted(activity);
        }
    }

    void onStopped(Activity activity) {
        for (TrackerListener listener : listeners) {
            listener.onStopped(activity);
        }
    }
}
