/*
 * Batches are numbered from 1, and currentBatch names the newest. New tasks join that batch only
 * while its list is still in pendingBatches. Once the list is gone, the next schedule opens the
 * next number and arms a fresh flush.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

// Runs tasks in numbered batches on the library's timer: a task scheduled while a batch is still
// waiting joins that batch (once), and one BatchFlushTask runs the whole batch when its time comes.
class BatchScheduler {
    static int breakFlag;

    final Map<Integer, List<BaseRunnable>> pendingBatches = new ConcurrentHashMap<Integer, List<BaseRunnable>>();
    private int currentBatch;

    synchronized void schedule(BaseRunnable task, long delayMillis) {
        // For example, the first call finds nothing under 0, so it opens batch 1 and arms its
        // flush after delayMillis. A second call made before batch 1 leaves the map joins it, and
        // its own delay is ignored.
        List<BaseRunnable> batch = pendingBatches.get(currentBatch);
        if (batch == null) {
            currentBatch++;
            batch = new ArrayList<BaseRunnable>();
            pendingBatches.put(currentBatch, batch);
            LibraryThreads.scheduler.schedule(new BatchFlushTask(this, currentBatch), delayMillis, TimeUnit.MILLISECONDS);
        }
        // Membership uses equals, so a task scheduled twice in one batch runs once.
        if (!batch.contains(task)) {
            batch.add(task);
        }
    }

    // Drops the batches that have not run yet.
    synchronized void clear() {
        pendingBatches.clear();
    }
}
