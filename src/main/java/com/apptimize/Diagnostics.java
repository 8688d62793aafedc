package com.apptimize;

// Records milestones of the editor connection in the log.
final class Diagnostics {
    private static final String TAG = Diagnostics.class.getSimpleName();
    private static long connectedAt;

    private Diagnostics() {
    }

    static void record(String event) {
        ApptimizeLog.logVerbose(TAG, event);
    }

    // The editor said the connection is ready.
    static synchronized void markConnected() {
        connectedAt = System.currentTimeMillis();
        ApptimizeLog.logVerbose(TAG, String.valueOf(connectedAt));
    }
}
