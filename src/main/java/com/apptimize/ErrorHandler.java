/*
 * All three report forms log the event type as a warning; only dispatch also acts on its details.
 */
package com.apptimize;

// Receives the library's reports about itself (mismatches between processes, failed locks, errors):
// logs each and runs the report's own task, which gives its details.
class ErrorHandler {
    private static final String TAG = ErrorHandler.class.getSimpleName();

    void report(InternalEventType type) {
        ApptimizeLog.logWarning(TAG, type.name());
    }

    void report(InternalEventType type, Throwable throwable) {
        ApptimizeLog.logWarningWithThrowable(TAG, type.name(), throwable);
    }

    void dispatch(InternalEventType type, Object details) {
        ApptimizeLog.logWarning(TAG, type.name());
        // A Runnable detail runs now, on this thread, through Dispatcher.run, so its
        // RuntimeException is logged rather than thrown. Any other detail is ignored.
        if (details instanceof Runnable) {
            Dispatcher.run(TAG, (Runnable) details);
        }
    }
}
