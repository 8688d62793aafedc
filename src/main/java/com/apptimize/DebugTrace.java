/*
 * Collects trace lines in an optional shared list and echoes each line to the forced verbose log.
 */
package com.apptimize;

import android.view.View;

import java.util.List;

// Debug trace: when a sink is set, trace lines are added to it and logged.
final class DebugTrace {
    private static final String TAG = DebugTrace.class.getSimpleName();
    static volatile List<String> sink;

    private DebugTrace() {
    }

    static void trace(String message) {
        // Reads the volatile field once, so a sink cleared by another thread between the check and
        // the add cannot cause a null dereference.
        List<String> lines = sink;
        if (lines != null) {
            lines.add(message);
            ApptimizeLog.logForcedLocalVerbose(TAG, message);
        }
    }

    static void traceAction(String message, ActionSpec action) {
        // Checking the sink first skips building the string when tracing is off.
        if (sink != null) {
            trace(message + action);
        }
    }

    static void traceView(String message, View view) {
        if (sink != null) {
            trace(message + (view == null ? null : view.getClass().getName()));
        }
    }
}
