/*
 * Reads configManager from the task at run time and calls refresh on whatever thread runs it.
 */
package com.apptimize;

// Downloads the configuration again.
final class ScheduledRefreshAction extends BaseRunnable {
    final ScheduledRefreshTask task;

    ScheduledRefreshAction(ScheduledRefreshTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.configManager.refresh();
    }
}
