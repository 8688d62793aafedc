/*
 * Runs the LaunchSteps steps in a fixed sequence, from initialize through notifyListeners, then
 * increments the static launch count when debugging is enabled.
 */
package com.apptimize;

class IncrementLaunchCountTask extends BaseRunnable {
    final LaunchSteps manager;
    
    IncrementLaunchCountTask(final LaunchSteps manager) {
        this.manager = manager;
    }
    
    @Override
    public void run() {
        // The snapshot is taken before the steps run, so the new value is the snapshot plus one
        // and any change made to launchCount during the steps is overwritten; for example, a
        // snapshot of 3 stores 4.
        final int count = LaunchSteps.launchCount;
        this.manager.initialize();
        this.manager.restore();
        this.manager.readState();
        this.manager.updateCounters();
        this.manager.checkDebugMode();
        this.manager.verifyUpgrade();
        this.manager.recordStart();
        this.manager.trackSession();
        this.manager.syncSettings();
        this.manager.notifyListeners();
        if (BaseRunnable.debugEnabled) {
            LaunchSteps.launchCount = count + 1;
        }
    }
}
