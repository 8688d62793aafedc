/*
 * Collects events in memory and writes them to the event store in one transaction when flush runs.
 * add, pendingCount and flush share the buffer's lock, so no event can slip in between the copy
 * and the clear in flush.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

// The BATCHED events not yet in the store; the queue also locks the store through it. flush()
// writes them to the store.
class PendingEventBuffer {
    private static final String TAG = PendingEventBuffer.class.getSimpleName();

    private final WorkerHolder<EventStore> storage;
    private final List<QueuedEvent> events = new ArrayList<QueuedEvent>();

    PendingEventBuffer(WorkerHolder<EventStore> storage) {
        this.storage = storage;
    }

    synchronized void add(QueuedEvent event) {
        events.add(event);
    }

    synchronized int pendingCount() {
        return events.size();
    }

    synchronized void flush() {
        if (events.isEmpty()) {
            return;
        }
        // clear runs only after store returns, so if the write throws, the events stay buffered
        // for the next flush.
        store(storage.getDatabase(), new ArrayList<QueuedEvent>(events));
        events.clear();
    }

    // Writes events to the store in one transaction.
    static void store(EventStore connection, List<QueuedEvent> batch) {
        WriteTransaction transaction = connection.openWriteTransaction();
        try {
            transaction.addEvents(batch);
            transaction.commit();
        } finally {
            transaction.close();
        }
        // The count is logged only after a commit and close, and is skipped if addEvents or commit
        // throws.
        ApptimizeLog.logVerbose(TAG, String.valueOf(batch.size()));
    }
}
