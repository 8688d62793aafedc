/*
 * A worker task that flushes the store's buffer and then logs the user key.
 */
package com.apptimize;

// The user changed (EntryStore.drop): writes the events buffered for the previous user to the store,
// on the worker after the events queued before it.
class DropSessionTask extends BaseRunnable {
    private static final String TAG = DropSessionTask.class.getSimpleName();
    final EntryStore store;
    final String userKey;

    DropSessionTask(EntryStore store, String userKey) {
        this.store = store;
        this.userKey = userKey;
    }

    @Override
    public void run() {
        // flusher is the same object that EntryStore locks on and adds BATCHED events to.
        store.flusher.flush();
        // String.valueOf logs "null" rather than throwing when there is no key.
        ApptimizeLog.logVerbose(TAG, String.valueOf(userKey));
    }
}
