package com.apptimize;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.net.URI;

/**
 * Bitmaps kept by their source URI, bounded by their byte size.
 */
class BitmapCache {
    private final LruCache<URI, Entry> entries;

    private static final class Entry {
        final Bitmap bitmap;
        final int bytes;

        Entry(Bitmap bitmap, int bytes) {
            this.bitmap = bitmap;
            this.bytes = bytes;
        }
    }

    BitmapCache(int maxBytes) {
        entries = new LruCache<URI, Entry>(maxBytes) {
            @Override
            protected int sizeOf(URI key, Entry value) {
                return value.bytes;
            }
        };
    }

    void store(URI id, Bitmap bitmap, int bytes) {
        entries.put(id, new Entry(bitmap, bytes));
    }
}
