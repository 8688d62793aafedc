/*
 * Delivers one test-run notification to the listener, mapping the firstRun flag to IsFirstTestRun
 * YES or NO. The manager field is stored, but run does not read it.
 */
package com.apptimize;

class NotifyTestRunTask extends BaseRunnable {
    final ExperimentManager manager;
    final Apptimize.OnTestRunListener listener;
    final ApptimizeTestInfo testInfo;
    final boolean firstRun;
    
    NotifyTestRunTask(final ExperimentManager manager, final Apptimize.OnTestRunListener listener, final ApptimizeTestInfo testInfo, final boolean firstRun) {
        this.manager = manager;
        this.listener = listener;
        this.testInfo = testInfo;
        this.firstRun = firstRun;
    }
    
    @Override
    public void run() {
        this.listener.onTestRun(this.testInfo, this.firstRun ? Apptimize.IsFirstTestRun.YES : Apptimize.IsFirstTestRun.NO);
    }
}
