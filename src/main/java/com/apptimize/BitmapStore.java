/*
 * Forwards each stored bitmap and its byte size to the BitmapCache this store wraps.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

public class BitmapStore {
    final BitmapCache outer;

    private BitmapStore(BitmapCache outer) {
        this.outer = outer;
    }

    public void store(URI id, Bitmap bitmap, int bytes) {
        outer.store(id, bitmap, bytes);
    }

    /**
     * The tag argument is ignored; only the cache is kept.
     */
    BitmapStore(BitmapCache outer, BitmapStoreAccessTag tag) {
        this(outer);
    }
}
