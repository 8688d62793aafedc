/*
 * A runnable that carries an enrollment listener and the info of one test.
 */
package com.apptimize;

// Tells the enrollment listener, on the main thread, that the user was enrolled in a test.
class EnrollmentNotifier extends BaseRunnable {
    final ExperimentManager manager;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo testInfo;

    EnrollmentNotifier(final ExperimentManager manager, final Apptimize.OnTestEnrollmentChangedListener listener, final ApptimizeTestInfo testInfo) {
        this.manager = manager;
        this.listener = listener;
        this.testInfo = testInfo;
    }

    @Override
    public void run() {
        // Runs on whichever thread executes the task, so delivery on the main thread depends on
        // where it is posted.
        this.listener.onEnrolledInTest(this.testInfo);
    }
}
