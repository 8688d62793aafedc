/*
 * Adapts the activity listener interface to an ActivityRunner and passes on only resume and pause
 * events; the other five callbacks do nothing. The package constructor ignores its AdapterToken
 * and delegates to the private one, so the tracker sees activities only through this narrow pair
 * of events.
 */
package com.apptimize;

import android.app.Activity;

class TrackerAdapter implements ActivityListener {
    final ActivityRunner tracker;

    private TrackerAdapter(ActivityRunner tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.tracker.onActivityResumed(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        this.tracker.onActivityPaused(activity);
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

    TrackerAdapter(ActivityRunner tracker, AdapterToken token) {
        this(tracker);
    }
}
