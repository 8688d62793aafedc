/*
 * All work is posted to the environment's default worker, so adds, flushes and user changes run in
 * the order they were posted. Writes to the store and the buffer happen under the owner's dbLock,
 * which is also the flusher. Uploaded events are removed only after a 2xx response.
 */
package com.apptimize;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

// The event queue's dispatcher: adds events on the worker (AddEntryTask), IMMEDIATE ones straight
// to the store and BATCHED ones to the buffer, and removes uploaded events once the server took them.
class EntryStore extends EventDispatcher {
    private static final String TAG = EntryStore.class.getSimpleName();

    final EventUploadQueue owner;
    private volatile boolean stopped;

    EntryStore(EventUploadQueue owner) {
        this.owner = owner;
        // The flusher is the owner's dbLock object, the same one that getLock returns.
        this.flusher = owner.dbLock;
    }

    // Opens the store ahead of the first write.
    static void prepare(EntryStore store) {
        store.owner.storage.getDatabase();
    }

    static void commitEntry(EntryStore store, Builder<?, ?> builder, DeliveryMode mode) {
        QueuedEvent event = builder.build();
        // Store writes and buffer adds share the owner's lock with the removal in upload.
        synchronized (getLock(store)) {
            if (mode == DeliveryMode.IMMEDIATE) {
                // An IMMEDIATE event is written at once as a one-element list; every other event
                // waits in the flusher.
                PendingEventBuffer.store(store.owner.storage.getDatabase(), Collections.singletonList(event));
            } else {
                store.flusher.add(event);
            }
        }
    }

    static Object getLock(EntryStore store) {
        return store.owner.dbLock;
    }

    // The user changed: the events buffered so far are stored ahead of the new user's.
    @Override
    void drop(String userKey) {
        owner.environment.getExecutor().post(LibraryThreads.DEFAULT, new DropSessionTask(this, userKey));
    }

    @Override
    void flush() {
        owner.environment.getExecutor().post(LibraryThreads.DEFAULT, new FlushEnvironmentTask(this, owner.environment));
    }

    @Override
    void start() {
        // stopped is volatile, so isStopped sees a change made on any thread.
        stopped = false;
    }

    @Override
    void stop() {
        stopped = true;
    }

    @Override
    boolean isStopped() {
        return stopped;
    }

    @Override
    void schedule(Builder<?, ?> builder, DeliveryMode mode) {
        // The add runs later on the default worker, not on the caller's thread.
        owner.environment.getExecutor().post(LibraryThreads.DEFAULT, new AddEntryTask(this, builder, mode));
    }

    // The events were sent on connection: remove them from the store if the server took them.
    @Override
    void upload(List<JSONObject> events, HttpURLConnection connection) {
        int status;
        try {
            // A failed read of the status leaves the events in the store and logs how many were
            // sent.
            status = connection.getResponseCode();
        } catch (IOException e) {
            ApptimizeLog.logWarningWithThrowable(TAG, String.valueOf(events.size()), e);
            return;
        }
        // Integer division keeps only the status class. 200 and 204 give 2 and pass; 304 or 500
        // log the status and keep the events.
        if (status / 100 != 2) {
            ApptimizeLog.logWarning(TAG, String.valueOf(status));
            return;
        }
        // Removal runs in one write transaction under the store lock, and the close in finally
        // runs even when removal or commit throws.
        synchronized (getLock(this)) {
            WriteTransaction transaction = owner.storage.getDatabase().openWriteTransaction();
            try {
                transaction.removeUploaded(events);
                transaction.commit();
            } finally {
                transaction.close();
            }
        }
    }
}
