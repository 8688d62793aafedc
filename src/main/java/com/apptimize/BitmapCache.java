/*
 * Subclasses decide how each bitmap is kept, given its source id and its size in bytes.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

// The store of bitmaps by their source that BitmapStore hands its bitmaps to; nothing in the program
// creates a store.
abstract class BitmapCache {
    abstract void store(URI id, Bitmap bitmap, int bytes);
}
