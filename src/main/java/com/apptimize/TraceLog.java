/*
 * Every line goes to the local debug log first. Only while a holder instance is installed does it
 * also go to one of that holder's two writers. write locks on the writer so lines never
 * interleave, and it schedules at most one flush while flushPending is set.
 */
package com.apptimize;

import java.io.IOException;
import java.io.Writer;

// Tracing of the library's own work: trace lines, and hooks around guarded tasks (none installed by default).
final class TraceLog {
    static final String TAG = TraceLog.class.getSimpleName();

    interface TaskTracer {
        void begin(Object task);

        void end();
    }

    interface RunTracer {
        void beforeRun(Runnable task);

        void afterRun();
    }

    static TaskTracer listener;
    static RunTracer taskListener;
    // Writers of the trace files, when tracing to files is on.
    static volatile TraceLog instance;

    Writer primaryWriter;
    Writer secondaryWriter;
    volatile boolean flushPending;

    TraceLog(Writer primaryWriter, Writer secondaryWriter) {
        this.primaryWriter = primaryWriter;
        this.secondaryWriter = secondaryWriter;
    }

    // A line about the app's data (user id and the like): logged locally, written to the first trace file.
    static void log(String message) {
        ApptimizeLog.logLocalDebug(TAG, message);
        // The volatile is read once, so the null check and the write use the same holder.
        TraceLog holder = instance;
        if (holder != null) {
            holder.write(holder.primaryWriter, message);
        }
    }

    // A timing line: logged locally, written to the second trace file.
    static void trace(String message) {
        ApptimizeLog.logLocalDebug(TAG, message);
        TraceLog holder = instance;
        if (holder != null) {
            holder.write(holder.secondaryWriter, message);
        }
    }

    private void write(Writer writer, String message) {
        // A missing writer drops the line for that file; the local log already has it.
        if (writer == null) {
            return;
        }
        synchronized (writer) {
            try {
                writer.write(message);
                writer.write('\n');
            } catch (IOException e) {
                ApptimizeLog.logLocalErrorWithThrowable(TAG, message, e);
            }
        }
        // Only the first write after the flag clears posts a FlushWritersTask; later writes rely
        // on that pending flush.
        if (!flushPending) {
            flushPending = true;
            Dispatcher.post(new FlushWritersTask(this));
        }
    }
}
