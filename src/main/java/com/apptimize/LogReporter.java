/*
 * A holder that cannot be instantiated, for the static report entry point that ApptimizeLog calls.
 */
package com.apptimize;

// Where ApptimizeLog hands the messages that may leave the device (those not local-only). The code names
// no collector for them, so they go no further than the device's log, which ApptimizeLog writes itself.
final class LogReporter {
    private LogReporter() {
    }

    /**
     * Takes the level, the tag, the message and an optional throwable.
     */
    static void report(String level, String tag, String message, Throwable throwable) {
    }
}
