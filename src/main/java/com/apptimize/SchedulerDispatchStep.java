/*
 * Passes the activity it is run with straight to task.outer.handleActivity and keeps no state
 * besides the task.
 */
package com.apptimize;

import android.app.Activity;

// Shoots the current activity at once, inside the runner's dispatch.
final class SchedulerDispatchStep extends ActivityCallback {
    final SchedulerDispatchTask task;

    SchedulerDispatchStep(SchedulerDispatchTask task) {
        this.task = task;
    }

    @Override
    void run(Activity activity) {
        task.outer.handleActivity(activity);
    }
}
