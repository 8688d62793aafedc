/*
 * Runnable that, when run, hands its wrapped task to the activity runner's runWhenActive instead
 * of running it directly.
 */
package com.apptimize;

class RunnableDelegateTask extends BaseRunnable {
    final ActivityRunner outer;
    final BaseRunnable runnable;

    RunnableDelegateTask(ActivityRunner outer, BaseRunnable runnable) {
        this.outer = outer;
        this.runnable = runnable;
    }
    @Override
    public void run() {
        outer.runWhenActive(runnable);
    }
}
