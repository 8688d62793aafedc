/*
 * Bundles a state's entries by id, its dropped entries and a latest time into one value that
 * cannot be changed once built.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The enrollment entries of a state, by id, with the entries it dropped and the time of the latest one.
 */
public class StateDelta {
    private final Map<Long, ResultEntry> entries;
    private final List<ResultEntry> removedEntries;
    private final long latestTime;

    public StateDelta(Map<Long, ResultEntry> entries, List<ResultEntry> removedEntries, long latestTime) {
        // Both collections are copied before wrapping, so later changes to the caller's map or
        // list do not reach the delta, and the getters hand out read-only views.
        this.entries = Collections.unmodifiableMap(new HashMap<>(entries));
        this.removedEntries = Collections.unmodifiableList(new ArrayList<>(removedEntries));
        this.latestTime = latestTime;
    }

    public Map<Long, ResultEntry> getEntries() {
        return entries;
    }

    public List<ResultEntry> getRemovedEntries() {
        return removedEntries;
    }

    public long getLatestTime() {
        return latestTime;
    }
}
