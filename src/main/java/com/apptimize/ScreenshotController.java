/*
 * Captures the current activity's decor view as a bitmap and sends it to the editor, with the view
 * hierarchy and display metrics, over the component tree's bridge. On each call handleActivity
 * chooses one of three paths. A screen identity it has not seen resets the count and the encoder
 * and runs an upload task. A known screen with no counted shot runs a show task, and any other
 * call encodes only the changed region. takeScreenshot stores changedOnly and screenInfo on the
 * controller before buildScreenshotMessage reads them, so the two must run in that order.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Sends the editor screenshots of the current activity: a screen whose view tree is new is
 * registered and sent whole, later shots of the same screen only send the part that changed.
 */
public class ScreenshotController {
    static final String TAG = ScreenshotController.class.getSimpleName();

    final ComponentTree tree;
    final ActivityRunner runner;
    /**
     * Holds the attempt that is retried while encoding fails; each takeScreenshot replaces it.
     */
    final RetryTimer retryTimer = new RetryTimer();
    // Identifies this controller's screens to the editor
    final String sessionData = UUID.randomUUID().toString();
    /**
     * Display metrics of the latest shot, set by takeScreenshot.
     */
    JSONObject screenInfo;
    // Shots sent since the screen was registered
    int screenshotCount;
    /**
     * Replaced with a fresh encoder whenever a new screen is registered, so change-only encoding
     * starts over for that screen.
     */
    private ImageEncoder encoder = new ImageEncoder();
    /**
     * Identity of the last registered screen: the activity class name followed by the hierarchy's
     * JSON text.
     */
    private String registeredScreen;
    /**
     * Read by buildScreenshotMessage to choose between change-only and full encoding.
     */
    private boolean changedOnly;

    public ScreenshotController(ComponentTree tree, ActivityRunner runner) {
        this.tree = tree;
        this.runner = runner;
    }

    /**
     * Shoots {@code activity}, which must be the runner's current activity, inside a dispatch.
     */
    void handleActivity(Activity activity) {
        Bitmap frame = captureFrame(activity.getWindow().getDecorView());
        // A view that has not been laid out has zero size, and nothing is sent for this call.
        if (frame == null) {
            ApptimizeLog.logDebug(TAG, "activity has no frame yet");
            return;
        }
        JSONArray hierarchy = tree.buildJsonForActivity(activity);
        // Any change in the class or in the serialized hierarchy counts as a new screen. Example:
        // the same activity with one extra view gives a different string and a new registration.
        String screen = activity.getClass().getName() + hierarchy;
        if (!screen.equals(registeredScreen)) {
            registeredScreen = screen;
            // The count and the encoder start over for the new screen.
            screenshotCount = 0;
            encoder = new ImageEncoder();
            runner.runGuarded(new ScreenshotUploadTask(this, hierarchy, activity, frame));
        } else if (screenshotCount == 0) {
            runner.runGuarded(new ScreenshotShowTask(this, activity, frame, hierarchy));
        } else {
            takeScreenshot(activity, frame, hierarchy, true);
        }
    }

    static Bitmap captureFrame(View root) {
        // Bitmap.createBitmap throws on a zero width or height, so an unmeasured view yields null
        // instead.
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing through the canvas renders the view tree into the bitmap on the calling thread.
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void takeScreenshot(Activity activity, Bitmap frame, JSONArray hierarchy, boolean changedOnly) {
        // Both fields must be set before the attempt runs, because building the message reads
        // them.
        this.changedOnly = changedOnly;
        this.screenInfo = describeScreen(activity);
        // The attempt reschedules itself through the timer while encoding fails
        ScreenshotRetryTask attempt = new ScreenshotRetryTask(this, frame, hierarchy);
        // The timer gets the attempt before its first run, so a failure in that first run can
        // already reschedule it.
        retryTimer.setTask(attempt);
        attempt.run();
    }

    private static JSONObject describeScreen(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        JSONObject info = new JSONObject();
        try {
            info.put("width", metrics.widthPixels);
            info.put("height", metrics.heightPixels);
            info.put("density", metrics.density);
            info.put("orientation", activity.getResources().getConfiguration().orientation);
        } catch (JSONException e) {
            ApptimizeLog.logWarningWithThrowable(TAG, "screen info", e);
        }
        return info;
    }

    // Null when only changes are wanted and nothing changed
    private JSONObject buildScreenshotMessage(Bitmap frame, JSONObject screenInfo, int sequence,
                                              JSONArray hierarchy) throws ScreenshotException {
        // In change-only mode the encoder is asked for the changed region only; otherwise the
        // whole frame is encoded.
        EncodedImage image = changedOnly ? encoder.encodeChanged(frame) : encoder.encode(frame, false);
        if (image == null) {
            return null;
        }
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            Base64OutputStream base64 = new Base64OutputStream(text, 1);
            base64.write(image.data.toByteArray());
            // Closing flushes the last base64 bytes into the buffer before it is read as text.
            base64.close();
            JSONObject message = new JSONObject();
            message.put("type", "screenshot");
            message.put("session", sessionData);
            message.put("sequence", sequence);
            // The screenInfo parameter shadows the field, and the parameter is what gets sent.
            message.put("screen", screenInfo);
            message.put("scale", image.scale);
            message.put("fullFrame", image.fullFrame);
            // Bounds are sent as [left, top, right, bottom].
            message.put("bounds", new JSONArray()
                    .put(image.bounds.left).put(image.bounds.top)
                    .put(image.bounds.right).put(image.bounds.bottom));
            // Base64 output is ASCII, so reading it as US-ASCII loses nothing.
            message.put("image", text.toString("US-ASCII"));
            message.put("views", hierarchy);
            return message;
        } catch (IOException e) {
            // Both failures are wrapped so that the caller handles a single exception type.
            throw new ScreenshotException("encoding failed", e);
        } catch (JSONException e) {
            throw new ScreenshotException("encoding failed", e);
        }
    }

    private void send(JSONObject message) {
        tree.bridge.send(message);
    }

    /**
     * These static forwarders let other classes in the package call the private methods.
     */
    static void takeScreenshot(ScreenshotController controller, Activity activity, Bitmap frame,
                           JSONArray hierarchy, boolean changedOnly) {
        controller.takeScreenshot(activity, frame, hierarchy, changedOnly);
    }

    static void send(ScreenshotController controller, JSONObject message) {
        controller.send(message);
    }

    static JSONObject buildScreenshotMessage(ScreenshotController controller, Bitmap frame, JSONObject screenInfo,
                                  int sequence, JSONArray hierarchy) throws ScreenshotException {
        return controller.buildScreenshotMessage(frame, screenInfo, sequence, hierarchy);
    }
}
