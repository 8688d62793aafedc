/*
 * Base session holding a volatile state and a scheduler. Subclasses supply start and resume, which
 * SessionLockCallback calls while holding the session's lock.
 */
package com.apptimize;

// A session of the cross-process event transport, driven by SessionLockCallback.
abstract class Session {
    interface Scheduler {
        void schedule(long delaySeconds);
    }

    volatile SessionState state = SessionState.STARTING;
    final Scheduler scheduler;

    Session(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    abstract void start();

    abstract void resume();
}
