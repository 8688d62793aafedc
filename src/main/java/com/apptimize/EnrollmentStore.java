/*
 * Tracks the variant and enrollment time of each test id in two maps kept in step, with every
 * access under the instance lock.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

// The tests the user is enrolled in: the variant index and the date of each enrollment.
public class EnrollmentStore {
    private final Map<Long, Integer> variants = new HashMap<>();
    private final Map<Long, Long> dates = new HashMap<>();

    /** Records the enrollment; returns true when it is new (first time, or another variant). */
    public synchronized boolean enroll(long testId, int variantIndex) {
        Integer current = variants.get(testId);
        // Enrolling again in the same variant returns false and keeps the first date. For example,
        // enroll(5, 1) followed by enroll(5, 1) keeps the first time, while enroll(5, 2) replaces
        // both the variant and the date.
        if (current != null && current == variantIndex) {
            return false;
        }
        variants.put(testId, variantIndex);
        dates.put(testId, System.currentTimeMillis());
        return true;
    }

    /** Keeps only the enrollments of the tests the snapshot still enrolls. */
    public synchronized void update(StateSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        // Both maps keep the same ids, so a dropped test loses its variant and its date together.
        variants.keySet().retainAll(snapshot.getEnrolledIds());
        dates.keySet().retainAll(snapshot.getEnrolledIds());
    }

    public synchronized Map<Long, Long> getEnrollmentDates() {
        // Returns a copy, so callers cannot change the stored dates.
        return new HashMap<>(dates);
    }

    public synchronized boolean getParticipationState(Long testId) {
        // True for any recorded enrollment, whatever its variant.
        return variants.containsKey(testId);
    }
}
