/*
 * Persisting runs before the callback, so the callback sees the stored experiments. A null
 * callback leaves only the persist step, and if persistExperiments throws, the callback is
 * skipped.
 */
package com.apptimize;

// Runs when the state is resolved: persists the experiments, then runs the caller's callback.
class ResolveCallback extends BaseRunnable {
    final ExperimentManager manager;
    final boolean changed;
    final SessionTimes oldDurations;
    final BaseRunnable callback;

    ResolveCallback(final ExperimentManager manager, final boolean changed, final SessionTimes oldDurations, final BaseRunnable callback) {
        this.manager = manager;
        this.changed = changed;
        this.oldDurations = oldDurations;
        this.callback = callback;
    }

    @Override
    public void run() {
        ExperimentManager.persistExperiments(this.manager, this.changed, this.oldDurations);
        if (this.callback != null) {
            this.callback.run();
        }
    }
}
