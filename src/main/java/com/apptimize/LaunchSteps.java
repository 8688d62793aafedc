/*
 * launchCount is static, so every subclass and instance shares one count.
 */
package com.apptimize;

// The steps of a launch that IncrementLaunchCountTask runs in order, and the launch count.
abstract class LaunchSteps {
    static int launchCount;

    abstract void initialize();

    abstract void restore();

    abstract void readState();

    abstract void updateCounters();

    abstract void checkDebugMode();

    abstract void verifyUpgrade();

    abstract void recordStart();

    abstract void trackSession();

    abstract void syncSettings();

    abstract void notifyListeners();
}
