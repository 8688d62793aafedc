/*
 * Tracks successive bitmap frames and reports the rectangle that changed since the previous one.
 * Two byte buffers hold the last two frames. diff copies each new frame into the buffer at
 * bufferIndex, flips the index, and lets findChangedBounds compare the buffers byte by byte. When
 * no frame is stored yet, or the byte size or dimensions differ, storeFrame resets both buffers
 * and the whole frame is reported as changed.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

public class FrameDiffer {
    private static final String tag = FrameDiffer.class.getSimpleName();

    private ByteBuffer[] buffers;
    private int bufferIndex;
    private Rect lastRect;

    public FrameDiffer()
    {
        buffers = new ByteBuffer[2];
        bufferIndex = 1;
        lastRect = new Rect();
    }

    private void storeFrame(Bitmap bitmap) {
        // Both buffers are sized to the full pixel storage (rows times row stride); diff checks
        // this capacity to decide whether the buffers can be reused.
        int size = bitmap.getHeight() * bitmap.getRowBytes();
        this.buffers[0] = ByteBuffer.allocate(size);
        this.buffers[1] = ByteBuffer.allocate(size);
        bitmap.copyPixelsToBuffer(this.buffers[0]);
        // Rewinding lets the next copy and the later comparison start at byte zero.
        this.buffers[0].rewind();
        this.bufferIndex = 1;
        this.lastRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    private boolean sameSize(Bitmap bitmap) {
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return rect.width() == this.lastRect.width() && rect.height() == this.lastRect.height();
    }

    public Rect diff(Bitmap bitmap) {
        int counter = EncodedImage.flowCounter;
        int size = bitmap.getHeight() * bitmap.getRowBytes();
        // Buffers are reused only if a frame is stored and the byte size, width and height all
        // match; otherwise the frame becomes the new reference.
        if (this.buffers[0] != null && size == this.buffers[0].capacity() && this.sameSize(bitmap)) {
            // Copy the new frame over the older buffer and compare both
            bitmap.copyPixelsToBuffer(this.buffers[this.bufferIndex]);
            this.buffers[this.bufferIndex].rewind();
            this.bufferIndex = 1 - this.bufferIndex;
            // With a 100-pixel-wide row of 400 bytes this gives 4 bytes per pixel.
            int bytesPerPixel = bitmap.getRowBytes() / bitmap.getWidth();
            Rect rect = this.findChangedBounds(bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes(), bytesPerPixel);
            // Both buffers are rewound after the scan so the next copy and comparison start from
            // the beginning.
            this.buffers[0].rewind();
            this.buffers[1].rewind();
            if (BaseRunnable.flowFlag) {
                counter++;
                EncodedImage.flowCounter = counter;
            }
            return rect;
        }
        this.storeFrame(bitmap);
        // After a reset the caller receives the full frame bounds, so the first call after any
        // size change yields the whole image.
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    // Returns the bounds of all changed pixels, or null if nothing changed
    private Rect findChangedBounds(int width, int height, int rowBytes, int bytesPerPixel) {
        int counter = EncodedImage.flowCounter;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = 0;
        int maxY = 0;
        int offset = 0;
        while (offset < this.buffers[0].capacity()) {
            if (this.buffers[0].get() != this.buffers[1].get()) {
                // A byte offset maps to pixel coordinates: with rowBytes 400 and 4 bytes per
                // pixel, offset 1208 lies in row 3 at column 2.
                int x = offset % rowBytes / bytesPerPixel;
                minX = Math.min(x, minX);
                maxX = Math.max(x, maxX);
                int y = offset / rowBytes;
                minY = Math.min(y, minY);
                maxY = Math.max(y, maxY);
            }
            offset++;
            if (counter != 0) {
                break;
            }
        }
        // When no byte differed, minX is still Integer.MAX_VALUE, so this test fails and null is
        // returned.
        if (minX <= maxX && minY <= maxY) {
            // Right and bottom are exclusive, one past the last changed pixel, and are clamped to
            // the frame size.
            int bottom = Math.min(height, maxY + 1);
            int right = Math.min(width, maxX + 1);
            return new Rect(minX, minY, right, bottom);
        }
        return null;
    }
}
