package com.apptimize;

class IncrementLaunchCountTask extends BaseRunnable {
    final LifecycleManager manager;
    
    IncrementLaunchCountTask(final LifecycleManager manager) {
        this.manager = manager;
    }
    
    @Override
    public void run() {
        final int count = LifecycleManager.launchCount;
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
            LifecycleManager.launchCount = count + 1;
        }
    }
}
