package com.apptimize;

import android.content.Context;

import java.io.File;
import java.net.URI;
import java.util.HashSet;

// Files kept for resources (images) named by URI, in a directory under the app's cache dir;
// update() deletes them (CacheCleanupTask).
class ResourceCache {
    private static final String DIRECTORY = "resources";

    final Context context;

    ResourceCache(Context context) {
        this.context = context;
    }

    static File getCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), DIRECTORY);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir;
    }

    static String access$200(ResourceCache cache, URI uri) {
        return cache.keyFor(uri);
    }

    // The cache file name of a URI.
    private String keyFor(URI uri) {
        return Integer.toHexString(uri.toString().hashCode());
    }

    // No URI is marked needed, so the cleanup deletes every cached file.
    void update() {
        Dispatcher.post(new CacheCleanupTask(this, new HashSet<URI>()));
    }
}
