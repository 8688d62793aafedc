/*
 * Sends a registration message built from fixed keys, the view hierarchy and the controller's
 * session data, then takes the screenshot. A JSONException while building the message is logged as
 * a warning and does not stop the screenshot step, so takeScreenshot runs in both cases. The keys,
 * the fixed value and the warning text come from the messages array, which is filled once when the
 * class loads.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ScreenshotUploadTask extends BaseRunnable {
    final ScreenshotController outer;
    final JSONArray viewHierarchy;
    final Activity activity;
    final Bitmap shotBitmap;
    ScreenshotUploadTask(ScreenshotController outer, JSONArray viewHierarchy, Activity activity, Bitmap shotBitmap) {
        this.outer = outer;
        this.viewHierarchy = viewHierarchy;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
    }
    @Override
    public void run() {
        try {
            final JSONObject registerMessage = new JSONObject();
            // messages[1] is paired with the fixed value messages[4], messages[3] holds the view
            // hierarchy, and messages[0] holds the session data.
            registerMessage.put(messages[1], messages[4]);
            registerMessage.put(messages[3], viewHierarchy);
            registerMessage.put(messages[0], outer.sessionData);

            // The message is sent only if every put succeeded; a failing put jumps to the catch
            // and skips the send.
            ScreenshotController.send(outer, registerMessage);
        } catch (JSONException e) {
            ApptimizeLog.logWarning(
                    ScreenshotController.TAG,
                    messages[2]);
        }

        // This call sits outside the try, so the screenshot is attempted whether or not
        // registration was sent.
        ScreenshotController.takeScreenshot(outer, activity, shotBitmap, viewHierarchy, false);
    }

    /**
     * Index roles: 0, 1 and 3 are message keys, 4 is the value stored under key 1, and 2 is the
     * warning text.
     */
    private static final String[] messages;

    static {
        // XOR-decodes the stored strings with a repeating five-value key
        String[] values = new String[5];
        // All five blocks share one key cycle, with index % 5 selecting one of five values; index
        // 8 gives 8 % 5 = 3, so key 55.
        char[] chars;
        int index;

        chars = "".toCharArray();
        index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0: key = 37; break;
                case 1: key = 34; break;
                case 2: key = 42; break;
                case 3: key = 55; break;
                default: key = 64; break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // intern returns the pooled canonical instance, so equal strings elsewhere share the same
        // object.
        values[0] = new String(chars).intern();

        chars = "".toCharArray();
        index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0: key = 37; break;
                case 1: key = 34; break;
                case 2: key = 42; break;
                case 3: key = 55; break;
                default: key = 64; break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        values[1] = new String(chars).intern();

        chars = "".toCharArray();
        index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0: key = 37; break;
                case 1: key = 34; break;
                case 2: key = 42; break;
                case 3: key = 55; break;
                default: key = 64; break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        values[2] = new String(chars).intern();

        chars = "".toCharArray();
        index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0: key = 37; break;
                case 1: key = 34; break;
                case 2: key = 42; break;
                case 3: key = 55; break;
                default: key = 64; break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        values[3] = new String(chars).intern();

        chars = "".toCharArray();
        index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0: key = 37; break;
                case 1: key = 34; break;
                case 2: key = 42; break;
                case 3: key = 55; break;
                default: key = 64; break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        values[4] = new String(chars).intern();

        // Assigned only after all five entries are filled, so the field is set once with a
        // complete array.
        messages = values;
    }

}
