/*
 * Turns the three state manager callbacks into calls on ExperimentManager's static helpers. Each
 * reads the metrics store's snapshot times at the moment of the callback, not when the listener
 * was made.
 */
package com.apptimize;

// Listens to the state manager on the main thread and keeps the experiment manager in step with it.
class ExperimentStateListener implements StateListener {
    final ExperimentManager manager;

    ExperimentStateListener(final ExperimentManager manager) {
        this.manager = manager;
    }

    // A new state was computed: the manager reloads its experiments from it.
    @Override
    public void onStateChanged(StateDelta delta) {
        // Passing true here and false for a remote change is the only difference between the two
        // reload paths.
        ExperimentManager.reloadExperiments(this.manager, true, ExperimentManager.getMetricsStore(this.manager).snapshotTimes());
    }

    // The snapshot was replaced: the manager persists the enrollments it holds.
    @Override
    public void onSnapshotChanged(StateSnapshot oldSnapshot, StateSnapshot newSnapshot, SnapshotChangeType type) {
        // Persisting passes false and the current snapshot times. The old and new snapshots and
        // the change type are not used.
        ExperimentManager.persistExperiments(this.manager, false, ExperimentManager.getMetricsStore(this.manager).snapshotTimes());
    }

    // Another process changed the state: the manager reloads its experiments within the current session.
    @Override
    public void onRemoteChange() {
        ExperimentManager.reloadExperiments(this.manager, false, ExperimentManager.getMetricsStore(this.manager).snapshotTimes());
    }
}
