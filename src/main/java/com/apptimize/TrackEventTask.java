/*
 * Snapshots the manager, the ServerConfig parser, the event name and value, and the logging flag
 * at construction. run hands them unchanged to ExperimentManager.trackEvent. It checks nothing
 * itself, so any exception from trackEvent leaves run.
 */
package com.apptimize;

// Records a configuration event on the manager's serial executor.
class TrackEventTask extends BaseRunnable {
    final ExperimentManager manager;
    final ServerConfig parser;
    final String eventName;
    final String value;
    final boolean logNotifications;

    TrackEventTask(final ExperimentManager manager, final ServerConfig parser, final String eventName, final String value, final boolean logNotifications) {
        this.manager = manager;
        this.parser = parser;
        this.eventName = eventName;
        this.value = value;
        this.logNotifications = logNotifications;
    }

    @Override
    public void run() {
        this.manager.trackEvent(this.parser, this.eventName, this.value, this.logNotifications);
    }
}
