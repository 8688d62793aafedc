/*
 * Hands the current activity to the scheduler inside a new ActivityDispatchTask, so the shot runs
 * only after the work already queued.
 */
package com.apptimize;

import android.app.Activity;

// Queues a shot of the current activity behind the runner's pending work.
final class SchedulerPostStep extends ActivityCallback {
    final SchedulerPostTask task;

    SchedulerPostStep(SchedulerPostTask task) {
        this.task = task;
    }

    @Override
    void run(Activity activity) {
        // The task's outer object goes along with the activity, and nothing is shot here directly.
        task.scheduler.enqueue(new ActivityDispatchTask(task.outer, activity));
    }
}
