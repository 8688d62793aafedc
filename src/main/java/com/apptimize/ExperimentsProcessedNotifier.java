/*
 * Posted to the main thread, it calls every given listener once, in list order.
 */
package com.apptimize;

import java.util.List;

// Tells the listeners, on the main thread, that the experiments were processed.
class ExperimentsProcessedNotifier extends BaseRunnable {
    final ExperimentManager manager;
    final List<Apptimize.OnExperimentsProcessedListener> listeners;

    ExperimentsProcessedNotifier(final ExperimentManager manager, final List<Apptimize.OnExperimentsProcessedListener> listeners) {
        this.manager = manager;
        this.listeners = listeners;
    }

    @Override
    public void run() {
        // A listener that throws stops the loop, so the listeners after it are not called.
        for (Apptimize.OnExperimentsProcessedListener listener : this.listeners) {
            listener.onExperimentsProcessed();
        }
    }
}
