/*
 * Immutable pair of the owning ActivityRunner and the Runnable to run, both fixed at construction.
 */
package com.apptimize;

// A task to run as the runner's guarded work (ThreadTrackingTask marks the running thread meanwhile).
final class ThreadTrackingWrapper {
    final ActivityRunner owner;
    final Runnable runnable;

    ThreadTrackingWrapper(ActivityRunner owner, Runnable runnable) {
        this.owner = owner;
        this.runnable = runnable;
    }
}
