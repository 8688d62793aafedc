package com.apptimize;

// Runs EntryStore.drop's change of user key on the worker, after the events queued before it.
class DropSessionTask extends BaseRunnable {
    final EntryStore store;
    final String userKey;

    DropSessionTask(EntryStore store, String userKey) {
        this.store = store;
        this.userKey = userKey;
    }

    @Override
    public void run() {
        synchronized (EntryStore.getLock(store)) {
            store.flusher.flush();
            store.userKey = userKey;
        }
    }
}
