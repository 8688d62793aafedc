package com.apptimize;

class MvStateListener implements SessionLockListener {

    final Session session;

    MvStateListener(Session session) {
        this.session = session;
    }

    @Override
    public void onStateChange() {
        synchronized (session) {
            if (session.state == SessionState.STARTING) {
                session.state = SessionState.RUNNING;
                session.start();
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
