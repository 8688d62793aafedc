/*
 * Captures the listener, test info and reason when built, and on run passes the last two to
 * onUnenrolledInTest. An exception from the listener leaves run uncaught.
 */
package com.apptimize;

// Tells the enrollment listener, on the main thread, that the user left a test.
class UnenrollmentNotifier extends BaseRunnable {
    final ExperimentManager manager;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo testInfo;
    final Apptimize.UnenrollmentReason reason;

    UnenrollmentNotifier(final ExperimentManager manager, final Apptimize.OnTestEnrollmentChangedListener listener, final ApptimizeTestInfo testInfo, final Apptimize.UnenrollmentReason reason) {
        this.manager = manager;
        this.listener = listener;
        this.testInfo = testInfo;
        this.reason = reason;
    }

    @Override
    public void run() {
        this.listener.onUnenrolledInTest(this.testInfo, this.reason);
    }
}
