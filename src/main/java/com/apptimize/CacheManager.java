package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.Date;

// The library's cache entries: files named by key in its directory under the app's cache dir
// (loadEntry), with a second copy under the app's files dir (loadAltEntry).
final class CacheManager {
    private static final String DIRECTORY = "entries";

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
        return read(getCacheFile(context, key));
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
        return content == null ? null : new CacheEntry(content, new Date(file.lastModified()));
    }
}
