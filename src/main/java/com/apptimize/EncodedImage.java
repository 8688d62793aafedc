/*
 * A mutable holder that an ImageEncoder fills in: the bytes, the area covered, the scale and
 * whether that area is the whole frame.
 */
package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

/**
 * A compressed frame (or the changed part of one) made by ImageEncoder.
 */
class EncodedImage {
    /**
     * Static, so one count is shared by every instance.
     */
    static int flowCounter;

    final ImageEncoder outer;
    // JPEG bytes
    ByteArrayOutputStream data;
    // Part of the scaled frame the image covers
    Rect bounds;
    // Factor the frame was scaled by
    double scale;
    // Whether the image is the whole frame
    boolean fullFrame;

    EncodedImage(ImageEncoder outer) {
        this.outer = outer;
    }
}
