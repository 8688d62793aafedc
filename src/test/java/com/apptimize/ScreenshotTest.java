/*
 * Tests the screenshot path in three layers: ImageEncoder's frame-to-frame change detection,
 * Base64OutputStream against java.util.Base64, and ScreenshotController end to end. The encoder
 * keeps the last frame it saw, so each result depends on the frames before it. In the end-to-end
 * test a real MessageDispatcher to EditorServerStub holds outgoing messages in its pending queue,
 * which pending() reads by reflection.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apptimize.stubs.EditorServerStub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Screenshots for the editor. */
// Legacy bitmaps keep their pixels in Java: no native graphics library is needed.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ScreenshotTest {

    private static Bitmap frame(int width, int height) {
        // Every frame starts all white, so two frames of the same size compare equal unless pixels
        // are set afterward.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    @Test
    public void encodeChangedCropsToTheChangedPixelsAndIsNullWithoutChange() {
        ImageEncoder encoder = new ImageEncoder();
        Bitmap first = frame(700, 350);
        // the first frame has nothing to compare with: all of it counts as changed
        assertEquals(new Rect(0, 0, 700, 350), encoder.encodeChanged(first).bounds);
        // A second all-white frame of the same size differs from the first in no pixel.
        assertNull(encoder.encodeChanged(frame(700, 350)));

        Bitmap changed = frame(700, 350);
        // A red run on row 30 covering x 10 to 19, plus one blue pixel at (15, 40). The bounds are
        // exclusive on the right and bottom: right 20 and bottom 41.
        for (int x = 10; x < 20; x++) {
            changed.setPixel(x, 30, Color.RED);
        }
        changed.setPixel(15, 40, Color.BLUE);
        EncodedImage image = encoder.encodeChanged(changed);
        assertEquals(new Rect(10, 30, 20, 41), image.bounds);
        assertFalse(image.fullFrame);
        // the same frame again: nothing changed since
        assertNull(encoder.encodeChanged(changed));
        // another size starts over with a whole frame
        assertEquals(new Rect(0, 0, 350, 700), encoder.encodeChanged(frame(350, 700)).bounds);
    }

    @Test
    public void base64StreamEncodesWithPaddingAndEveryByte() throws IOException {
        // All 256 byte values, so every byte maps to the same characters as in the JDK encoder.
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) i;
        }
        // Lengths 0, 1, 2, 3 and 256 cover two '=' pads, one pad and none; 256 mod 3 = 1, so the
        // last case ends with two pads.
        for (byte[] data : new byte[][]{{}, {'a'}, {'a', 'b'}, {'a', 'b', 'c'}, all}) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            Base64OutputStream stream = new Base64OutputStream(text, 1);
            stream.write(data);
            // The comparison is made after close, so any trailing partial group must be written by
            // then.
            stream.close();
            assertEquals(Base64.getEncoder().encodeToString(data), text.toString("US-ASCII"));
        }
    }

    @SuppressWarnings("unchecked")
    private static List<JSONObject> pending(MessageDispatcher dispatcher) throws Exception {
        Field queue = MessageDispatcher.class.getDeclaredField("pendingQueue");
        queue.setAccessible(true);
        // The later call in the test sees only messages queued after the first, as the assertion
        // on the count of 1 shows.
        return ((BoundedQueue<JSONObject>) queue.get(dispatcher)).drain();
    }

    // The controller shoots the current activity and sends the frame to the editor connection.
    @Test
    public void controllerShootsTheActivityAndSendsItToTheEditorConnection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EditorServerStub server = new EditorServerStub();
        // Stopped in finally, so a failed assertion does not leave the server running.
        server.start();
        try {
            // the tree and the editor connection as the start joins them, to the stand-in server
            ExperimentManager manager = TestSupport.newManager(app);
            MessageDispatcher dispatcher = new MessageDispatcher("app-key", "device-1", "1.2.3", server.url(),
                    new PlainSocketConnector(null), new ConfigManager(null, manager), manager, Apptimize.platform, false);
            ActivityRunner runner = new ActivityRunner();
            ComponentTree tree = new ComponentTree(app.getClassLoader(), null, dispatcher, Apptimize.platform,
                    manager, runner, new ResourceHost(app), false);

            // setup() takes the activity through create, start and resume, so it has a window and
            // a decor view.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            LinearLayout layout = new LinearLayout(activity);
            TextView text = new TextView(activity);
            text.setText("hello");
            layout.addView(text);
            layout.addView(new Button(activity));
            activity.setContentView(layout);
            // Tells the runner which activity is current; runWhenActive tasks run against it.
            runner.onActivityResumed(activity);
            ShadowLooper.idleMainLooper();

            ScreenshotController controller = tree.bridge.screenshots;
            // The shot runs as a task on the main looper; idling the looper is what actually takes
            // it.
            runner.runWhenActive(new ActivityDispatchTask(controller, activity));
            ShadowLooper.idleMainLooper();
            List<JSONObject> sent = pending(dispatcher);
            // the register message and the whole frame; the register message's keys are hidden (""),
            // so each value overwrites the last and only the session id is left
            assertEquals(2, sent.size());
            assertEquals(controller.sessionData, sent.get(0).getString(""));
            JSONObject shot = sent.get(1);
            // The first frame sent has sequence 1.
            assertEquals(1, shot.getInt("sequence"));
            assertTrue(shot.getBoolean("fullFrame"));
            int width = activity.getWindow().getDecorView().getWidth();
            int height = activity.getWindow().getDecorView().getHeight();
            // Scale is 700 divided by the decor's longer side; a longer side of 1400 would give
            // 0.5.
            assertEquals(700.0 / Math.max(width, height), shot.getDouble("scale"), 1e-9);
            // The image field is Base64 text of the JPEG bytes.
            byte[] jpeg = Base64.getDecoder().decode(shot.getString("image"));
            assertTrue(jpeg.length > 0);
            assertEquals(1, controller.screenshotCount);

            // the same screen again: the first changed-only shot covers the whole frame, then nothing changed
            runner.runWhenActive(new ActivityDispatchTask(controller, activity));
            ShadowLooper.idleMainLooper();
            runner.runWhenActive(new ActivityDispatchTask(controller, activity));
            ShadowLooper.idleMainLooper();
            sent = pending(dispatcher);
            // Of the two further runs only one sent a frame, and the count below rose by one.
            assertEquals(1, sent.size());
            assertFalse(sent.get(0).getBoolean("fullFrame"));
            assertEquals(2, controller.screenshotCount);
        } finally {
            server.stop();
        }
    }
}
