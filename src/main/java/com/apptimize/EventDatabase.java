/*
 * Persists queued events as newline-separated JSON rows in one file and hands out transactions
 * over them. Each Transaction loads the whole file when it is created and edits its own in-memory
 * list. On commit it rewrites the file from that list through save, but only if something changed.
 * load, save and newId all lock on the EventDatabase, and only load raises nextId, so newId hands
 * out ids past the highest one read so far.
 */
package com.apptimize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The event queue's store (the EventStore that its WorkerHolder opens): one file in the app's
 * files directory holding a JSON line per stored event (row id, event JSON, session properties). Each
 * transaction works on a copy of the rows and writes the file back when it commits.
 */
class EventDatabase implements EventStore {
    private static final String TAG = EventDatabase.class.getSimpleName();

    final File file;
    /**
     * Next row id. It starts at 0, load raises it to one past the largest id it reads, and nothing
     * lowers it, not even reset.
     */
    private long nextId;

    EventDatabase(File file) {
        this.file = file;
    }

    @Override
    public StoreTransaction openReadTransaction() {
        // Read and write transactions are the same type, and each new one reloads the file, so it
        // sees whatever was committed before it was opened.
        return new Transaction();
    }

    @Override
    public WriteTransaction openWriteTransaction() {
        return new Transaction();
    }

    /**
     * Deleting the file makes the next load return no rows. nextId is kept, so new ids don't reuse
     * old ones.
     */
    @Override
    public synchronized void reset() {
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    /**
     * A file that readText can't give (null) yields an empty list. Blank lines are skipped. A line
     * that fails to parse is logged and left out, so the next save of that list drops it from the
     * file. Example: rows with ids 2 and 7 leave nextId at least 8.
     */
    synchronized List<Record> load() {
        List<Record> records = new ArrayList<Record>();
        String text = DeviceIdentity.readText(file);
        if (text == null) {
            return records;
        }
        for (String line : text.split("\n")) {
            if (line.length() == 0) {
                continue;
            }
            try {
                JSONObject row = new JSONObject(line);
                long id = row.getLong("id");
                records.add(new Record(id, row.getJSONObject("event"), row.optJSONObject("properties")));
                nextId = Math.max(nextId, id + 1);
            } catch (JSONException e) {
                ApptimizeLog.logErrorWithThrowable(TAG, file.getName(), e);
            }
        }
        return records;
    }

    synchronized void save(List<Record> records) {
        try {
            // FileOutputStream opened without append truncates the file, so the written rows
            // replace all earlier content.
            Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
            try {
                for (Record record : records) {
                    JSONObject row = new JSONObject();
                    row.put("id", record.id);
                    row.put("event", record.values);
                    // A null metadata makes put drop the key, and load's optJSONObject then reads
                    // it back as null.
                    row.put("properties", record.metadata);
                    out.write(row.toString());
                    out.write('\n');
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            ApptimizeLog.logErrorWithThrowable(TAG, file.getName(), e);
        } catch (JSONException e) {
            ApptimizeLog.logErrorWithThrowable(TAG, file.getName(), e);
        }
    }

    synchronized long newId() {
        return nextId++;
    }

    // Reads and changes the stored events; the changes are written when it commits.
    final class Transaction implements WriteTransaction {
        /**
         * Loading at construction also brings nextId up to date before addEvents asks newId for
         * ids.
         */
        private final List<Record> records = load();
        private boolean changed;

        @Override
        public List<JSONObject> readAll() {
            List<JSONObject> events = new ArrayList<JSONObject>();
            for (Record record : records) {
                try {
                    // RecordJson keeps its Record, which is how removeUploaded later finds the row
                    // id of an uploaded event.
                    events.add(new RecordJson(record));
                } catch (JSONException e) {
                    ApptimizeLog.logErrorWithThrowable(TAG, file.getName(), e);
                }
            }
            return events;
        }

        @Override
        public int count() {
            return records.size();
        }

        /**
         * Writes this transaction's whole list, replacing whatever the file holds at that moment.
         * Clearing changed makes a second commit with no edits write nothing.
         */
        @Override
        public void commit() {
            if (changed) {
                save(records);
                changed = false;
            }
        }

        @Override
        public void close() {
        }

        // Replaces the stored event whose JSON text is oldValue by the event newValue.
        @Override
        public void replaceEvent(String oldValue, String newValue) {
            // Matches on the event's exact JSON text, so every row with that text is replaced,
            // keeping its id and properties. If newValue doesn't parse, the row is left as it was.
            for (int i = 0; i < records.size(); i++) {
                Record record = records.get(i);
                if (String.valueOf(record.values).equals(oldValue)) {
                    try {
                        records.set(i, new Record(record.id, new JSONObject(newValue), record.metadata));
                        changed = true;
                    } catch (JSONException e) {
                        ApptimizeLog.logErrorWithThrowable(TAG, file.getName(), e);
                    }
                }
            }
        }

        // Removes the stored event whose JSON text is oldValue.
        @Override
        public void removeEvent(String oldValue) {
            // Every row whose text equals oldValue is removed, not just the first.
            for (Iterator<Record> it = records.iterator(); it.hasNext(); ) {
                if (String.valueOf(it.next().values).equals(oldValue)) {
                    it.remove();
                    changed = true;
                }
            }
        }

        // Adds built events with the session properties stamped on them.
        @Override
        public void addEvents(List<QueuedEvent> events) {
            for (QueuedEvent event : events) {
                try {
                    Map<String, Object> properties = event.getProperties();
                    // Each event gets a fresh id. One that fails to convert is logged and skipped,
                    // and the rest are still added.
                    records.add(new Record(newId(), event.toJson(),
                            properties == null ? null : new JSONObject(properties)));
                    changed = true;
                } catch (JSONException e) {
                    ApptimizeLog.logErrorWithThrowable(TAG, file.getName(), e);
                }
            }
        }

        // Removes the events read by readAll that have been uploaded.
        @Override
        public void removeUploaded(List<JSONObject> uploaded) {
            // Only objects produced by readAll carry an id, so any other JSONObject in uploaded is
            // ignored. Example: uploading two of three read events removes those two rows and
            // leaves the third.
            List<Long> ids = new ArrayList<Long>();
            for (JSONObject event : uploaded) {
                if (event instanceof RecordJson) {
                    ids.add(((RecordJson) event).record.id);
                }
            }
            for (Iterator<Record> it = records.iterator(); it.hasNext(); ) {
                if (ids.contains(it.next().id)) {
                    it.remove();
                    changed = true;
                }
            }
        }
    }
}
