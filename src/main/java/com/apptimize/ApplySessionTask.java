/*
 * Checks the revision and applies the session under the manager's lock, so a session from an older
 * config never replaces one from a newer config; the callback then runs outside the lock.
 */
package com.apptimize;

import java.util.Set;

/**
 * Makes a new session the current state and computes its snapshot, unless a newer config has
 * been applied meanwhile; then runs the callback.
 */
class ApplySessionTask extends BaseRunnable {
    static final String TAG = ApplySessionTask.class.getSimpleName();
    final StateManager manager;
    final int revision;
    final SessionRecord session;
    final ServerConfig request;
    final StateDelta delta;
    final Set<Long> forcedIds;
    final EvalContext context;
    final BaseRunnable callback;

    ApplySessionTask(StateManager manager, int revision, SessionRecord session, ServerConfig request, StateDelta delta, Set<Long> forcedIds, EvalContext context, BaseRunnable callback) {
        this.manager = manager;
        this.revision = revision;
        this.session = session;
        this.request = request;
        this.delta = delta;
        this.forcedIds = forcedIds;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        synchronized (this.manager) {
            SessionRecord current = this.manager.getCurrentSession();
            // Applies when no session is current or the current revision is not newer. With
            // revision 5, a current revision of 4 or 5 is replaced, while 6 is kept and only the
            // rejected revision is logged.
            if (current == null || current.getConfig().getRevision() <= this.revision) {
                this.manager.currentState.set(this.session);
                StateManager.evaluateConfig(this.manager, this.request, this.delta, this.session, this.forcedIds, this.context);
            } else {
                ApptimizeLog.logDebug(TAG, String.valueOf(this.revision));
            }
        }
        // The callback runs even when the session was rejected, and it runs outside the lock so it
        // does not hold up other users of the manager.
        if (this.callback != null) {
            this.callback.run();
        }
    }
}
