/*
 * Sets ConfigFetcher's refreshing flag to true when run; run does not read the ProcessResponseTask
 * it holds.
 */
package com.apptimize;

class ResetFlagTask extends BaseRunnable {
    final ProcessResponseTask processTask;
    
    ResetFlagTask(final ProcessResponseTask processTask) {
        this.processTask = processTask;
    }
    
    @Override
    public void run() {
        ConfigFetcher.setRefreshing(true);
    }
}
