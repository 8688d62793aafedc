/*
 * Runnable that, when run, dispatches a SchedulerPostStep wrapping itself through the given
 * activity runner, so the step can reach both references.
 */
package com.apptimize;

class SchedulerPostTask extends BaseRunnable {
    final ScreenshotController outer;
    final ActivityRunner scheduler;
    SchedulerPostTask(ScreenshotController outer, ActivityRunner scheduler) {
        this.outer = outer;
        this.scheduler = scheduler;
    }
    @Override
    public void run() {
        scheduler.dispatch(new SchedulerPostStep(this));
    }

}
