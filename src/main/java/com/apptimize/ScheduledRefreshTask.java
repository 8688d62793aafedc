/*
 * On run, wraps itself in a ScheduledRefreshAction and dispatches it onto ConfigManager's shared
 * executor. The action reaches the held ConfigManager through this task.
 */
package com.apptimize;

class ScheduledRefreshTask extends BaseRunnable {
    final ConfigManager configManager;

    ScheduledRefreshTask(ConfigManager configurationManager) {
        this.configManager = configurationManager;
    }

    @Override
    public void run() {
        Dispatcher.dispatch(ConfigManager.executor, new ScheduledRefreshAction(this));
    }
}
