/*
 * Reads the scheduler's attached manager on each run and calls uploadData only when one is
 * attached and shutdown was not requested; otherwise the run does nothing.
 */
package com.apptimize;

// Uploads the stored events and metrics (UploadScheduler's scheduled work).
class UploadTask extends BaseRunnable {
    final UploadScheduler outer;

    UploadTask(UploadScheduler outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        ExperimentManager manager = outer.manager;
        if (manager != null && !outer.shutdown) {
            manager.uploadData();
        }
    }
}
