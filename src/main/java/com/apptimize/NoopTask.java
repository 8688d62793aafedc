/*
 * Runnable whose run method does nothing; it only holds its scheduler reference.
 */
package com.apptimize;

class NoopTask extends BaseRunnable {
    final BatchScheduler outer;
    NoopTask(BatchScheduler outer) {
        this.outer = outer;
    }
    @Override
    public void run() {
        // do nothing
    }

}
