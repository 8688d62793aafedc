/*
 * When run, it only logs the manager's active ids at debug level and changes no state.
 */
package com.apptimize;

// Runs when a refresh of the experiments (at start or after a participant change) is resolved.
class RefreshCallback extends BaseRunnable {
    private static final String TAG = RefreshCallback.class.getSimpleName();
    final ExperimentManager manager;

    RefreshCallback(final ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        ApptimizeLog.logDebug(TAG, String.valueOf(this.manager.getActiveIds()));
    }
}
