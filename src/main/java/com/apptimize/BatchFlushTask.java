/*
 * Takes one numbered batch out of the scheduler's pending batches and runs its tasks in order on
 * the calling thread.
 */
package com.apptimize;

import java.util.List;

class BatchFlushTask extends BaseRunnable {
    final BatchScheduler outer;
    final int batchNumber;
    BatchFlushTask(BatchScheduler outer, int batchNumber) {
        this.outer = outer;
        this.batchNumber = batchNumber;
    }
    @Override
    public void run() {
        // Read once before the loop; when it is nonzero, only the first task of the batch runs.
        int flag = BatchScheduler.breakFlag;
        // Taking the batch out before running it means it cannot run twice from here; null means
        // nothing was pending, so nothing runs.
        List<BaseRunnable> batch = outer.pendingBatches.remove(batchNumber);
        if (batch != null) {
            for (BaseRunnable task : batch) {
                task.run();
                if (flag != 0) {
                    break;
                }
            }
        }
    }

}
