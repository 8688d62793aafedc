/*
 * When run, calls onDataChanged on each entry of the manager's dataListeners in iteration order;
 * an exception from one listener ends the loop before the rest are called.
 */
package com.apptimize;

// Tells the manager's data listeners, off the main thread, that new data waits.
class AsyncSubmitTask extends BaseRunnable {
    final ExperimentManager manager;

    AsyncSubmitTask(final ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        for (DataListener listener : this.manager.dataListeners) {
            listener.onDataChanged();
        }
    }
}
