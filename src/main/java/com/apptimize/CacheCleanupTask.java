/*
 * Deletes cache files whose names are not the cache key of any needed URI. It first turns each URI
 * into its key with ResourceCache.keyFor. It then lists the cache directory with StrictMode disk
 * writes allowed and restores the earlier policy afterward.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class CacheCleanupTask extends BaseRunnable {
    final ResourceCache outer;
    final Set neededUris;
    CacheCleanupTask(ResourceCache outer, Set neededUris) {
        this.outer = outer;
        this.neededUris = neededUris;
    }
    @Override
    public void run() {
        // Read once; when it is nonzero, each loop stops after its first item, so only one key is
        // built and only one file is examined.
        int flag = BatchScheduler.breakFlag;
        final Set cacheKeys = new HashSet();
        for (Iterator urisIter = neededUris.iterator(); urisIter.hasNext(); ) {
            final URI uri = (URI) urisIter.next();
            cacheKeys.add(ResourceCache.keyFor(outer, uri));
            if (flag != 0) {
                break;
            }
        }

        // The returned prior policy is put back in the finally block even if listing or deleting
        // throws.
        final StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            final File[] cachedFiles = ResourceCache.getCacheDir(outer.context).listFiles();
            // listFiles gives null when the directory cannot be listed; then nothing is deleted.
            if (cachedFiles == null) {
                return;
            }
            for (File cachedFile : cachedFiles) {
                if (!cacheKeys.contains(cachedFile.getName())) {
                    cachedFile.delete();
                }
                if (flag != 0) {
                    break;
                }
            }
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }
}
