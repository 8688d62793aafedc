/*
 * Each milestone becomes one verbose log line under this class's tag; nothing is kept.
 */
package com.apptimize;

// Records milestones of the editor connection in the log.
final class Diagnostics {
    private static final String TAG = Diagnostics.class.getSimpleName();

    private Diagnostics() {
    }

    static void record(String event) {
        ApptimizeLog.logVerbose(TAG, event);
    }
}
