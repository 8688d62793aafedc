/*
 * Static helpers that send messages to the local debug log, tagged with this class's simple name.
 */
package com.apptimize;

// Local debug log lines for the enrollment path.
final class DebugLog {
    private static final String TAG = DebugLog.class.getSimpleName();

    private DebugLog() {
    }

    static void log(String message) {
        ApptimizeLog.logLocalDebug(TAG, message);
    }

    static void logWithValue(String message, long value) {
        // The value is appended as is, so "count=" with 3 logs "count=3".
        ApptimizeLog.logLocalDebug(TAG, message + value);
    }
}
