/*
 * A BaseRunnable whose run forwards to the wrapped callback on whatever thread runs this task.
 */
package com.apptimize;

/** Runs the caller's callback once the state has been resolved from a stored snapshot. */
class StateResolvedTask extends BaseRunnable {
    static final String TAG = StateResolvedTask.class.getSimpleName();
    final StateManager manager;
    final BaseRunnable callback;

    StateResolvedTask(StateManager manager, BaseRunnable callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void run() {
        // A null callback makes run a no-op rather than an error.
        if (this.callback != null) {
            this.callback.run();
        }
    }
}
