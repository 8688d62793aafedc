package com.apptimize;

class ScheduledRefreshTask extends BaseRunnable {
    final ConfigurationManager configManager;

    ScheduledRefreshTask(ConfigurationManager configurationManager) {
        this.configManager = configurationManager;
    }

    @Override
    public void run() {
        Dispatcher.dispatch(ConfigurationManager.executor, new ScheduledRefreshAction(this));
    }
}
