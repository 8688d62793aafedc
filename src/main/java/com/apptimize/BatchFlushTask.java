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
        int flag = BatchScheduler.breakFlag;
        List batch = (List) outer.pendingBatches.remove(batchNumber);
        if (batch != null) {
            for (Object innerTask : batch) {
                ((BaseRunnable) innerTask).run();
                if (flag != 0) {
                    break;
                }
            }
        }
    }

}
