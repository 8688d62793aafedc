/*
 * Reads manager.listeners when it runs, not when it is made, so a listener added in between still
 * hears this delta; every listener gets the same delta object.
 */
package com.apptimize;

/** Tells StateManager's listeners, on the main thread, of a newly computed state. */
class PublishStateTask extends BaseRunnable {
    static final String TAG = PublishStateTask.class.getSimpleName();
    final StateManager manager;
    final StateDelta delta;

    PublishStateTask(StateManager manager, StateDelta delta) {
        this.manager = manager;
        this.delta = delta;
    }

    @Override
    public void run() {
        for (StateListener listener : this.manager.listeners) {
            listener.onStateChanged(this.delta);
        }
    }
}
