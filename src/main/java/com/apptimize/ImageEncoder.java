/*
 * Turns bitmaps into JPEG-compressed EncodedImage results, scaled so the longer side is about 700
 * pixels. encode sends the whole scaled frame. encodeChanged passes the scaled frame through a
 * shared FrameDiffer and sends only the cropped changed region, or null when nothing changed.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class ImageEncoder {
    private FrameDiffer differ = new FrameDiffer();

    private Bitmap scaleBitmap(Bitmap bitmap, double scale) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: a 1080 by 1920 bitmap at
        // scale 700/1920 becomes 394 by 700.
        int height = (int) (bitmap.getHeight() * scale + 0.5);
        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale + 0.5), height, true);
    }

    // Scale that brings the longer side to 700 pixels
    private double computeScale(Bitmap bitmap) {
        return 700.0 / Math.max(bitmap.getWidth(), bitmap.getHeight());
    }

    private EncodedImage buildResult(Bitmap bitmap, double scale, Rect bounds, boolean fullFrame, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        EncodedImage image = new EncodedImage(this);
        image.data = stream;
        image.bounds = bounds;
        image.scale = scale;
        image.fullFrame = fullFrame;
        return image;
    }

    public EncodedImage encode(Bitmap bitmap, boolean lowQuality) {
        int counter = EncodedImage.flowCounter;
        double scale = this.computeScale(bitmap);
        int quality = lowQuality ? 30 : 80;
        Bitmap scaled = this.scaleBitmap(bitmap, scale);
        EncodedImage image = this.buildResult(scaled, scale, new Rect(0, 0, scaled.getWidth(), scaled.getHeight()), true, quality);
        if (counter != 0) {
            BaseRunnable.flowFlag = !BaseRunnable.flowFlag;
        }
        return image;
    }

    public EncodedImage encodeChanged(Bitmap bitmap) {
        double scale = this.computeScale(bitmap);
        Bitmap scaled = this.scaleBitmap(bitmap, scale);
        // The differ keeps the previous scaled frame, so rect is in scaled coordinates and frames
        // must be passed in the order they are shown.
        Rect rect = this.differ.diff(scaled);
        if (rect == null) {
            return null;
        }
        // The crop is stored together with its bounds and the scale so the receiver can place the
        // patch on its copy of the frame; the quality is fixed at 80.
        return this.buildResult(this.cropBitmap(scaled, rect), scale, rect, false, 80);
    }

    private Bitmap cropBitmap(Bitmap bitmap, Rect rect) {
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
    }
}
