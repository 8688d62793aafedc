package com.apptimize;

import java.util.ArrayList;
import java.util.List;

// The BATCHED events not yet in the store; the queue also locks the store through it. flush()
// writes them to the store.
class PendingEventBuffer {
    private static final String TAG = PendingEventBuffer.class.getSimpleName();

    private final WorkerHolder<Connection> storage;
    private final List<BaseCondition> events = new ArrayList<BaseCondition>();

    PendingEventBuffer(WorkerHolder<Connection> storage) {
        this.storage = storage;
    }

    synchronized void add(BaseCondition event) {
        events.add(event);
    }

    synchronized int pendingCount() {
        return events.size();
    }

    synchronized void flush() {
        if (events.isEmpty()) {
            return;
        }
        store(storage.getDatabase(), new ArrayList<BaseCondition>(events));
        events.clear();
    }

    // Writes events to the store in one transaction.
    static void store(Connection connection, List<BaseCondition> batch) {
        DataCallback transaction = connection.getSettings();
        try {
            transaction.onRulesLoaded(batch);
            transaction.commit();
        } finally {
            transaction.close();
        }
        ApptimizeLog.logVerbose(TAG, String.valueOf(batch.size()));
    }
}
