/*
 * A synchronized store of per-test enrollment timers keyed by test id, plus two timestamps. Every
 * method locks the instance, so calls from different threads see one consistent state. Once the
 * store is closed, the recording calls return without effect, while snapshots, restores and upload
 * commits keep working.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

// Enrollment timers, the time of the latest change and the time of the last upload. Metric values go
// out as events; here a metric only marks the latest change.
public class MetricsStore {
    private Map<Long, Long> startTimes = new HashMap<>();
    private Map<Long, Long> durations = new HashMap<>();
    private long latestTime;
    private long lastUploadTime;
    private boolean closed;

    public synchronized void incrementMetric(String name, double value) {
        setMetric(name, value);
    }

    public synchronized void setMetric(String name, double value) {
        if (closed) {
            return;
        }
        latestTime = now();
    }

    /** Starts the timer of a test at its first enrollment; a later enrollment adds the time since. */
    public synchronized void recordEnrollment(long testId) {
        if (closed) {
            return;
        }
        long time = now();
        Long start = startTimes.get(testId);
        // E.g. enrollments at 1000 and 4000 ms store a start of 1000 and a duration of 3000; a
        // third enrollment at 9000 stores 8000, so the duration is always measured from the first.
        if (start == null) {
            startTimes.put(testId, time);
            durations.put(testId, 0L);
        } else {
            durations.put(testId, time - start);
        }
        latestTime = time;
    }

    public synchronized SessionTimes snapshotTimes() {
        return new SessionTimes(startTimes, durations, latestTime);
    }

    public synchronized void restoreTimers(Map<Long, Long> newStartTimes, Map<Long, Long> newDurations) {
        // Copies are taken, so later changes to the passed maps do not reach the store.
        startTimes = new HashMap<>(newStartTimes);
        durations = new HashMap<>(newDurations);
    }

    public synchronized long getLastUploadTime() {
        return lastUploadTime;
    }

    /** Marks everything up to the snapshot's latest change as uploaded. */
    public synchronized void commitUpload(SessionTimes uploaded) {
        // max keeps the upload time from going backwards when an older snapshot is committed after
        // a newer one.
        lastUploadTime = Math.max(lastUploadTime, uploaded.getLatestTime());
    }

    public synchronized void close() {
        closed = true;
    }

    private static long now() {
        return System.currentTimeMillis();
    }
}
