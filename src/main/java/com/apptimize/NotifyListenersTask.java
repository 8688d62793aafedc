/*
 * Calls onRemoteChange on every listener in the manager's listeners collection, in iteration
 * order, and reads the collection only when it runs.
 */
package com.apptimize;

/** Tells StateManager's listeners, on the main thread, that another process changed the state. */
class NotifyListenersTask extends BaseRunnable {
    static final String TAG = NotifyListenersTask.class.getSimpleName();
    final StateManager manager;

    NotifyListenersTask(StateManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        for (StateListener listener : this.manager.listeners) {
            // A listener that throws ends the loop, so the listeners after it are not told.
            listener.onRemoteChange();
        }
    }
}
