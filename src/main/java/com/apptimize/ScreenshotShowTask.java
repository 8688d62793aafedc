/*
 * Runnable that passes its captured activity, bitmap and view hierarchy to
 * ScreenshotController.takeScreenshot with the final flag false, and does nothing else.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;

class ScreenshotShowTask extends BaseRunnable {
    final Activity activity;
    final Bitmap shotBitmap;
    final JSONArray viewHierarchy;
    final ScreenshotController outer;
    ScreenshotShowTask(ScreenshotController outer, Activity activity, Bitmap shotBitmap, JSONArray viewHierarchy) {
        this.outer = outer;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;
    }
    @Override
    public void run() {
        // This is the same call with the same arguments as the last step of ScreenshotUploadTask,
        // without the registration message sent first.
        ScreenshotController.takeScreenshot(outer, activity, shotBitmap, viewHierarchy, false);
    }
}
