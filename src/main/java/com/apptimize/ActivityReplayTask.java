/*
 * Calls the dispatcher's created, started and resumed callbacks in the platform's order, so the
 * listeners end up seeing the activity as resumed.
 */
package com.apptimize;

import android.app.Activity;

// Replays the callbacks an activity already shown before setup would have sent to the listeners.
final class ActivityReplayTask extends BaseRunnable {
    final ApptimizeRuntime runtime;
    final LifecycleDispatcher dispatcher;
    final Activity activity;

    ActivityReplayTask(ApptimizeRuntime runtime, LifecycleDispatcher dispatcher, Activity activity) {
        this.runtime = runtime;
        this.dispatcher = dispatcher;
        this.activity = activity;
    }

    @Override
    public void run() {
        // No saved state is passed for the replayed creation.
        dispatcher.onActivityCreated(activity, null);
        dispatcher.onActivityStarted(activity);
        dispatcher.onActivityResumed(activity);
    }
}
