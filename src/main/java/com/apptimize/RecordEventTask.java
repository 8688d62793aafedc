package com.apptimize;

import java.util.Set;

/**
 * Makes a new session the current state and computes its snapshot, unless a newer config has
 * been applied meanwhile; then runs the callback.
 */
class RecordEventTask extends BaseRunnable {
    static final String TAG = RecordEventTask.class.getSimpleName();
    final StateManager manager;
    final int revision;
    final PropertySource session;
    final ResponseParser request;
    final StateDelta delta;
    final Set<Long> forcedIds;
    final EvalContext context;
    final BaseRunnable callback;

    RecordEventTask(StateManager manager, int revision, PropertySource session, ResponseParser request, StateDelta delta, Set<Long> forcedIds, EvalContext context, BaseRunnable callback) {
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
            PropertySource current = this.manager.getCurrentSession();
            if (current == null || current.getRequest().getRevision() <= this.revision) {
                this.manager.currentState.set(this.session);
                StateManager.access$500(this.manager, this.request, this.delta, this.session, this.forcedIds, this.context);
            } else {
                ApptimizeLog.logDebug(TAG, String.valueOf(this.revision));
            }
        }
        if (this.callback != null) {
            this.callback.run();
        }
    }
}
