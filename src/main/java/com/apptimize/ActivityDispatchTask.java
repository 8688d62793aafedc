/*
 * Runnable that, when run, hands the activity captured at construction to the screenshot
 * controller's handleActivity method.
 */
package com.apptimize;

import android.app.Activity;

class ActivityDispatchTask extends BaseRunnable {
    final ScreenshotController outer;
    final Activity activity;
    ActivityDispatchTask(ScreenshotController outer, Activity activity) {
        this.outer = outer;
        this.activity = activity;
    }
    @Override
    public void run() {
        outer.handleActivity(activity);
    }

}
