/*
 * Hands the stored config, its delta, the session, the forced ids and the context to
 * StateManager.applyIfNewer, which decides whether anything is applied, and afterwards runs the
 * callback on the same thread.
 */
package com.apptimize;

import java.util.Set;

/** Applies a stored session's config to the state (when it is not older than the current one), then runs the callback. */
class ApplyStateTask extends BaseRunnable {
    static final String TAG = ApplyStateTask.class.getSimpleName();
    final StateManager manager;
    final Config request;
    final StateDelta delta;
    final SessionRecord session;
    final Set<Long> forcedIds;
    final EvalContext context;
    final BaseRunnable callback;

    ApplyStateTask(StateManager manager, Config request, StateDelta delta, SessionRecord session, Set<Long> forcedIds, EvalContext context, BaseRunnable callback) {
        this.manager = manager;
        this.request = request;
        this.delta = delta;
        this.session = session;
        this.forcedIds = forcedIds;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        StateManager.applyIfNewer(this.manager, this.request, this.delta, this.session, this.forcedIds, this.context);
        // The callback runs whatever applyIfNewer decided, unless that call throws; a null
        // callback means there is none.
        if (this.callback != null) {
            this.callback.run();
        }
    }
}
