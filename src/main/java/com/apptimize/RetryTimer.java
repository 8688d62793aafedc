/*
 * setTask cancels the old task's pending run before the swap, and schedule removes earlier posts
 * of the same task, so at most one run is queued. schedule does nothing when no task is set. All
 * three methods share the object's lock.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task once on the main thread after a delay; scheduling again replaces the pending run.
 */
class RetryTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable task;

    synchronized void setTask(Runnable task) {
        cancel();
        this.task = task;
    }

    synchronized void schedule(long delayMillis) {
        if (task == null) {
            return;
        }
        handler.removeCallbacks(task);
        handler.postDelayed(task, delayMillis);
    }

    synchronized void cancel() {
        if (task != null) {
            handler.removeCallbacks(task);
        }
    }
}
