/*
 * Moves a Session through its states when the lock is granted, and asks its scheduler to retry
 * after five seconds when the lock is refused.
 */
package com.apptimize;

class SessionLockCallback implements SessionLockListener {

    final Session session;

    SessionLockCallback(Session session) {
        this.session = session;
    }

    @Override
    public void onStateChange() {
        synchronized (session) {
            if (session.state == SessionState.STARTING) {
                session.state = SessionState.RUNNING;
                session.start();
                // When ControlFlags.value is nonzero, the paused check below still runs right
                // after start.
                if (ControlFlags.value == 0) {
                    return;
                }
            }
            if (session.state == SessionState.PAUSED) {
                session.resume();
            }
        }
    }

    @Override
    public void onTimeout() {
        session.scheduler.schedule(5L);
    }
}
