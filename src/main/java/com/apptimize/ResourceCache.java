/*
 * Maps resource URIs to file names under cacheDir/resources. update hands the needed set to a
 * CacheCleanupTask through Dispatcher, so nothing is deleted on the caller's thread.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.net.URI;
import java.util.Set;

// Files kept for resources (images) named by URI, in a directory under the app's cache dir;
// update() deletes those of URIs that are not needed (CacheCleanupTask). Nothing in the library makes one.
class ResourceCache {
    private static final String DIRECTORY = "resources";

    final Context context;
    // The URIs whose files are kept, named by whoever makes the cache.
    final Set<URI> neededUris;

    ResourceCache(Context context, Set<URI> neededUris) {
        this.context = context;
        this.neededUris = neededUris;
    }

    static File getCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), DIRECTORY);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir;
    }

    static String keyFor(ResourceCache cache, URI uri) {
        return cache.keyFor(uri);
    }

    // The cache file name of a URI.
    private String keyFor(URI uri) {
        // The name is the hex of the URI string's hashCode: 255 gives "ff" and -1 gives
        // "ffffffff", so URIs with equal hashes share a name.
        return Integer.toHexString(uri.toString().hashCode());
    }

    void update() {
        // The task gets the same set object, so changes made to it before the task runs are seen.
        Dispatcher.post(new CacheCleanupTask(this, neededUris));
    }
}
