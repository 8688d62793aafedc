/*
 * Caches one SessionRecord in memory and mirrors it to a JSON file obtained from the WorkerHolder.
 * get reads the file lazily on first use. set and reset replace the cached record, and write turns
 * it into the file's content or, when it is null, deletes the file. All non-private methods are
 * synchronized on the store, so the cached value, the loaded flag and the file writes stay in
 * step. Read and write failures are logged and reported to analytics rather than thrown.
 */
package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A slot holding one session record, kept in the file its holder opens (as the record's JSON).
 * A pending slot writes the file only on {@link #flush()}; the others on every change.
 */
class StateStore {
    private static final String TAG = StateStore.class.getSimpleName();
    private final WorkerHolder<File> holder;
    private final Analytics analytics;
    private final boolean pending;
    /**
     * value means something only once loaded is true; loaded separates a record read as absent
     * (null) from one not read yet.
     */
    private SessionRecord value;
    private boolean loaded;

    StateStore(WorkerHolder<File> holder, Analytics analytics, boolean pending) {
        this.holder = holder;
        this.analytics = analytics;
        this.pending = pending;
    }

    synchronized SessionRecord get() {
        // The file is read at most once; after that, even a null result is served from memory.
        if (!loaded) {
            value = read();
            loaded = true;
        }
        return value;
    }

    synchronized void set(SessionRecord session) {
        value = session;
        loaded = true;
        // For a pending slot only memory changes here; the file keeps the old record until flush
        // or reset.
        if (!pending) {
            write();
        }
    }

    /** Empties the slot and its file. */
    synchronized void reset() {
        value = null;
        loaded = true;
        // reset writes even for a pending slot, and with a null value write deletes the file.
        write();
    }

    /** Writes the slot's record to its file now. */
    synchronized void flush() {
        get();
        // The get above loads the record from the file when the slot was never read, so flushing
        // an untouched slot rewrites the stored record instead of deleting the file.
        write();
    }

    /** The forced experiment ids of the record held (none when it is empty). */
    synchronized Set<Long> getForcedIds() {
        SessionRecord session = get();
        return session == null ? Collections.<Long>emptySet() : session.getForcedIds();
    }

    private SessionRecord read() {
        File file = holder.get();
        // No file from the holder, or no file on disk yet, means an empty slot and no error is
        // reported.
        if (file == null || !file.exists()) {
            return null;
        }
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return SessionRecord.fromJson(new JSONObject(text), analytics);
        } catch (IOException e) {
            report(file, e);
        } catch (JSONException e) {
            report(file, e);
        }
        // A failed read yields null and get then marks the slot loaded, so the bad file is not
        // read again; the next write overwrites or deletes it.
        return null;
    }

    private void write() {
        File file = holder.get();
        // Without a file from the holder, changes stay in memory only.
        if (file == null) {
            return;
        }
        try {
            if (value == null) {
                Files.deleteIfExists(file.toPath());
            } else {
                Files.write(file.toPath(), value.toJson().toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            report(file, e);
        } catch (JSONException e) {
            report(file, e);
        }
    }

    private void report(File file, Exception e) {
        ApptimizeLog.logWarningWithThrowable(TAG, file.getName(), e);
        analytics.getErrorReporter().report(InternalEventType.ERROR, e);
    }
}
