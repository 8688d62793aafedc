/*
 * Posted to the main thread, it calls the listener once with the experiment's test name, its
 * variant name and whether this was the first run.
 */
package com.apptimize;

// Tells the experiment run listener, on the main thread, that an experiment ran.
class ExperimentRunNotifier extends BaseRunnable {
    final ExperimentManager manager;
    final Apptimize.OnExperimentRunListener listener;
    final Experiment experiment;
    final boolean firstRun;

    ExperimentRunNotifier(final ExperimentManager manager, final Apptimize.OnExperimentRunListener listener, final Experiment experiment, final boolean firstRun) {
        this.manager = manager;
        this.listener = listener;
        this.experiment = experiment;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        // Experiment's fields are final and its lists unmodifiable, so the listener sees the
        // values fixed when the notifier was built.
        this.listener.onExperimentRun(this.experiment.getTestName(), this.experiment.getVariantName(), this.firstRun);
    }
}
