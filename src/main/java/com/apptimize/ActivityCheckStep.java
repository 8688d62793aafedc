/*
 * A step of ActivityWaitTask: asks that task's owner to resume the activity the task was waiting
 * for.
 */
package com.apptimize;

class ActivityCheckStep extends BaseRunnable {
    final ActivityWaitTask outer;

    ActivityCheckStep(ActivityWaitTask outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.outer.resumeActivity(outer.expectedActivity);
    }
}
