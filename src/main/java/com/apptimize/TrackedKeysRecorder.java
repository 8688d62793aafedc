/*
 * Adds each visited experiment to the shared TrackedKeys only when the filter tracks it.
 * setParticipationFilter must run before the first visit, because visit calls the filter
 * unconditionally.
 */
package com.apptimize;

/** Records in TrackedKeys the experiments the user takes part in. */
class TrackedKeysRecorder implements AllocationStage {
    private final TrackedKeys trackedKeys;
    private ParticipationFilter participationFilter;

    TrackedKeysRecorder(TrackedKeys trackedKeys) {
        this.trackedKeys = trackedKeys;
    }

    @Override
    public void visit(Experiment experiment) {
        if (participationFilter.isTracked(experiment)) {
            trackedKeys.add(experiment);
        }
    }

    /**
     * Returns the filter it installs, so a caller can set and keep it in one expression.
     */
    static ParticipationFilter setParticipationFilter(TrackedKeysRecorder recorder, ParticipationFilter filter) {
        recorder.participationFilter = filter;
        return filter;
    }
}
