package com.apptimize;

import android.content.Context;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

// Files kept for resources (images) named by URI, in a directory under the app's cache dir;
// update() deletes the files that no needed URI keeps (CacheCleanupTask).
class ResourceCache {
    private static final String DIRECTORY = "resources";

    final Context context;
    private final Set<URI> neededUris = new HashSet<URI>();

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

    File fileFor(URI uri) {
        return new File(getCacheDir(context), keyFor(uri));
    }

    synchronized void setNeeded(Set<URI> uris) {
        neededUris.clear();
        neededUris.addAll(uris);
    }

    synchronized void update() {
        Dispatcher.post(new CacheCleanupTask(this, new HashSet<URI>(neededUris)));
    }
}
