/*
 * Builds a screenshot message numbered one past the controller's count and sends it. The count
 * advances only after a non-null message is sent. If building throws ScreenshotException, the
 * retry timer is scheduled with 200 and the count stays unchanged.
 */
package com.apptimize;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

class ScreenshotRetryTask extends BaseRunnable {
    final ScreenshotController outer;
    final Bitmap shotBitmap;
    final JSONArray viewHierarchy;
    ScreenshotRetryTask(ScreenshotController outer, Bitmap shotBitmap, JSONArray viewHierarchy) {
        this.outer = outer;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;
    }
    @Override
    public void run() {
        try {
            // With screenshotCount at 3 the message carries 4, and 4 is stored only if the message
            // was built and sent.
            final int attemptNumber = outer.screenshotCount + 1;
            final JSONObject screenshotMessage = ScreenshotController.buildScreenshotMessage(
                outer,
                shotBitmap,
                outer.screenInfo,
                attemptNumber,
                viewHierarchy);

            if (screenshotMessage != null) {
                ScreenshotController.send(outer, screenshotMessage);
                outer.screenshotCount = attemptNumber;
            }
        } catch (ScreenshotException error) {
            outer.retryTimer.schedule(200L);
        }
    }

}
