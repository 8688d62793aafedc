package com.apptimize;

import android.app.Activity;

class TrackerAdapter implements ActivityListener {
    final ActivityTracker tracker;

    private TrackerAdapter(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.tracker.activityResumed(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        this.tracker.activityPaused(activity);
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

    TrackerAdapter(ActivityTracker tracker, AdapterToken token) {
        this(tracker);
    }
}
