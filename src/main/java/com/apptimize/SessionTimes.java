/*
 * Read-only snapshot of the metrics timers keyed by test id: start times, durations and the time
 * of the latest change.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// A snapshot of the metrics timers: when each test started, how long each ran, and the latest change.
public class SessionTimes extends StateDelta {
    private final Map<Long, Long> startTimes;
    private final Map<Long, Long> durations;
    private final long latestTime;

    SessionTimes(Map<Long, Long> startTimes, Map<Long, Long> durations, long latestTime) {
        // The parent gets empty result collections, and this class keeps its own copy of
        // latestTime.
        super(new HashMap<Long, ResultEntry>(), new ArrayList<ResultEntry>(), latestTime);
        // The maps are copied and then wrapped, so later changes to the caller's maps do not show.
        this.startTimes = Collections.unmodifiableMap(new HashMap<>(startTimes));
        this.durations = Collections.unmodifiableMap(new HashMap<>(durations));
        this.latestTime = latestTime;
    }

    public long getLatestTime() {
        return latestTime;
    }

    public Map<Long, Long> getStartTimes() {
        return startTimes;
    }

    public Map<Long, Long> getDurations() {
        return durations;
    }
}
