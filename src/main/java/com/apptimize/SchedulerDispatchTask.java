/*
 * Runnable that, when run, dispatches a SchedulerDispatchStep wrapping itself through the given
 * activity runner, so the step can reach both references.
 */
package com.apptimize;

class SchedulerDispatchTask extends BaseRunnable {
    final ScreenshotController outer;
    final ActivityRunner scheduler;
    SchedulerDispatchTask(ScreenshotController outer, ActivityRunner scheduler) {
        this.outer = outer;
        this.scheduler = scheduler;
    }
    @Override
    public void run() {
        scheduler.dispatch(new SchedulerDispatchStep(this));
    }

}
