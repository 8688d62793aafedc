package com.apptimize;

import java.util.ArrayList;
import java.util.List;

// The BATCHED events not yet in the store; the queue also locks the store through it. flush()
// writes them to the store under the user key they were made with.
class PendingEventBuffer {
    private static final String TAG = PendingEventBuffer.class.getSimpleName();

    private final WorkerHolder<Connection> storage;
    private final List<BaseCondition> events = new ArrayList<BaseCondition>();
    private final List<String> userKeys = new ArrayList<String>();

    PendingEventBuffer(WorkerHolder<Connection> storage) {
        this.storage = storage;
    }

    synchronized void add(BaseCondition event, String userKey) {
        events.add(event);
        userKeys.add(userKey);
    }

    synchronized int pendingCount() {
        return events.size();
    }

    synchronized void flush() {
        while (!events.isEmpty()) {
            String userKey = userKeys.get(0);
            List<BaseCondition> batch = new ArrayList<BaseCondition>();
            while (!events.isEmpty() && DeviceIdentity.isSame(userKeys.get(0), userKey)) {
                batch.add(events.remove(0));
                userKeys.remove(0);
            }
            store(storage.getDatabase(), batch, userKey);
        }
    }

    // Writes events to the store in one transaction, tagged with userKey.
    static void store(Connection connection, List<BaseCondition> batch, String userKey) {
        DataCallback request = connection.getSettings();
        try {
            request.onRulesLoaded(batch);
            request.onValueChanged(null, userKey);
            request.commit();
        } finally {
            request.close();
        }
        ApptimizeLog.logVerbose(TAG, String.valueOf(batch.size()));
    }
}
