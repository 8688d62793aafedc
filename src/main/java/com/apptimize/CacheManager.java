/*
 * Maps each key to a file and reads it whole as text; nothing here writes entries. Only the
 * cache-dir copy is age-checked. The files-dir copy read by loadAltEntry is returned however old
 * it is.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.Date;

// The library's cache entries: files named by key in its directory under the app's cache dir
// (loadEntry), with a second copy under the app's files dir (loadAltEntry). An entry older than
// MAX_AGE_MILLIS is not kept: loadEntry deletes it (ConfigCache.cleanupOldFiles runs it at every setup).
final class CacheManager {
    private static final String DIRECTORY = "entries";
    /**
     * Thirty days is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, more than an int holds. That is
     * why the first factor is a long.
     */
    static final long MAX_AGE_MILLIS = 30L * 24 * 60 * 60 * 1000;

    private CacheManager() {
    }

    static File getCacheDir(Context context) {
        return new File(context.getCacheDir(), DIRECTORY);
    }

    static File getCacheFile(Context context, String key) {
        return new File(getCacheDir(context), key);
    }

    static File getAltFile(Context context, String key) {
        return new File(new File(context.getFilesDir(), DIRECTORY), key);
    }

    static CacheEntry loadEntry(Context context, Analytics analytics, String key) {
        File file = getCacheFile(context, key);
        // Age is measured on the analytics clock against the file's modification time. A file
        // exactly MAX_AGE_MILLIS old is still read, and one millisecond older is deleted. Null is
        // returned even if the delete fails.
        if (file.isFile() && analytics.getClock().now() - file.lastModified() > MAX_AGE_MILLIS) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            return null;
        }
        return read(file);
    }

    static CacheEntry loadAltEntry(Context context, Analytics analytics, String key) {
        return read(getAltFile(context, key));
    }

    // The file's entry, or null when there is no such file or it cannot be read.
    private static CacheEntry read(File file) {
        if (!file.isFile()) {
            return null;
        }
        String content = DeviceIdentity.readText(file);
        // Null text from readText counts as unreadable.
        return content == null ? null : new CacheEntry(content, new Date(file.lastModified()));
    }
}
