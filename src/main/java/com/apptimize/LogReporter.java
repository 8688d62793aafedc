package com.apptimize;

import java.util.ArrayDeque;
import java.util.Deque;

// Keeps the library's most recent log entries (level tag, tag, message, failure) for a report.
final class LogReporter {
    private static final int CAPACITY = 200;
    static final Deque<String> entries = new ArrayDeque<String>();

    static void report(String level, String tag, String message, Throwable throwable) {
        String entry = level + "/" + tag + ": " + message
                + (throwable == null ? "" : " " + DeviceIdentity.describe(throwable));
        synchronized (entries) {
            if (entries.size() == CAPACITY) {
                entries.removeFirst();
            }
            entries.addLast(entry);
        }
    }
}
