package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Legacy bitmaps keep their pixels in Java, so the test needs no native graphics library.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ScreenshotTest {

    private static Bitmap frame(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    private static String base64(byte[] data) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        Base64OutputStream stream = new Base64OutputStream(text, 1);
        stream.write(data);
        stream.close();
        return text.toString("US-ASCII");
    }

    @Test
    public void encodeScalesTheLongerSideTo700AndCompresses() {
        EncodedImage image = new ImageEncoder().encode(frame(1400, 500), false);
        assertEquals(0.5, image.scale, 1e-9);
        assertEquals(new Rect(0, 0, 700, 250), image.bounds);
        assertTrue(image.fullFrame);
        assertTrue(image.data.size() > 0);
    }

    @Test
    public void encodeChangedCropsToTheChangedPixelsAndIsNullWithoutChange() {
        ImageEncoder encoder = new ImageEncoder();
        Bitmap first = frame(700, 350);
        // the first frame has nothing to compare with: all of it counts as changed
        assertEquals(new Rect(0, 0, 700, 350), encoder.encodeChanged(first).bounds);
        assertNull(encoder.encodeChanged(frame(700, 350)));

        Bitmap changed = frame(700, 350);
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
    public void base64StreamEncodesAndDecodesWithPadding() throws IOException {
        for (String text : new String[]{"", "a", "ab", "abc", "any carnal pleasure."}) {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            String encoded = base64(data);
            assertEquals(Base64.getEncoder().encodeToString(data), encoded);
            assertArrayEquals(data, PayloadDecoder.decode(encoded));
        }
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) i;
        }
        assertArrayEquals(all, PayloadDecoder.decode(base64(all)));
        // whitespace is skipped, a character outside the alphabet is an error
        assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), PayloadDecoder.decode("YW\nJj"));
        try {
            PayloadDecoder.decode("YW*j");
            throw new AssertionError("decoded an invalid character");
        } catch (IOException expected) {
            // expected
        }
        try {
            PayloadDecoder.decode("YWJ");
            throw new AssertionError("decoded a truncated block");
        } catch (IOException expected) {
            // expected
        }
    }
}
