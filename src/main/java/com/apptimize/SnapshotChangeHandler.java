/*
 * Forwards enrollment changes from a snapshot comparison to the ExperimentManager's static
 * notifiers.
 */
package com.apptimize;

// Told by StateSnapshot.compare, when the user changes, which experiments the new snapshot enrolls and which it drops.
class SnapshotChangeHandler {
    final ExperimentManager manager;

    SnapshotChangeHandler(final ExperimentManager manager) {
        this.manager = manager;
    }

    void onEnrolled(Experiment experiment) {
        ExperimentManager.notifyEnrolled(this.manager, experiment);
    }

    void onUnenrolled(Experiment experiment) {
        // Every drop reported here carries the reason CUSTOMER_USER_ID_CHANGED.
        ExperimentManager.notifyUnenrolled(this.manager, experiment, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
    }
}
