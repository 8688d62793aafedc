/*
 * Runnable that, when run, passes an ActivityCheckStep wrapping itself, and so its runner and
 * expected activity, to Dispatcher.run under ActivityRunner's tag.
 */
package com.apptimize;

import android.app.Activity;

class ActivityWaitTask extends BaseRunnable {
    final ActivityRunner outer;
    final Activity expectedActivity;
    ActivityWaitTask(ActivityRunner outer, Activity expectedActivity) {
        this.outer = outer;
        this.expectedActivity = expectedActivity;
    }
    @Override
    public void run() {
        Dispatcher.run(ActivityRunner.TAG, new ActivityCheckStep(this));
    }

}
