package com.apptimize;

import org.json.JSONArray;

// The record of one experiment sent with events: its id, generation (start) and variant index (end); -1 when unknown.
public class ExperimentRecord {
    private final long key;
    private final long start;
    private final long end;

    public ExperimentRecord(long key, long start, long end) {
        this.key = key;
        this.start = start;
        this.end = end;
    }

    public long getKey() {
        return key;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    // The record as written in event payloads: [key, start, end].
    public JSONArray getValue() {
        return new JSONArray().put(key).put(start).put(end);
    }
}
