/*
 * Adapts a BaseRunnable to ActivityCallback so it can wait in the tracker's queue; the task runs
 * without being given the activity.
 */
package com.apptimize;

import android.app.Activity;

// Runs a task once an activity is current.
class ActivityTask extends ActivityCallback {
    final ActivityRunner outer;
    final BaseRunnable task;

    ActivityTask(ActivityRunner outer, BaseRunnable task) {
        this.outer = outer;
        this.task = task;
    }

    @Override
    void run(Activity activity) {
        task.run();
    }
}
