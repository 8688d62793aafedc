/*
 * Runnable that carries the old snapshot, the new snapshot and the change type. When run, it
 * delivers them to every StateListener of the manager.
 */
package com.apptimize;

/** Tells StateManager's listeners, on the main thread, that the snapshot was replaced. */
class SnapshotChangeTask extends BaseRunnable {
    static final String TAG = SnapshotChangeTask.class.getSimpleName();
    final StateManager manager;
    final StateSnapshot oldSnapshot;
    final StateSnapshot newSnapshot;
    final SnapshotChangeType type;

    SnapshotChangeTask(StateManager manager, StateSnapshot oldSnapshot, StateSnapshot newSnapshot, SnapshotChangeType type) {
        this.manager = manager;
        this.oldSnapshot = oldSnapshot;
        this.newSnapshot = newSnapshot;
        this.type = type;
    }

    @Override
    public void run() {
        // Listeners are called in the list's iteration order, and each gets the same three values.
        for (StateListener listener : this.manager.listeners) {
            listener.onSnapshotChanged(this.oldSnapshot, this.newSnapshot, this.type);
        }
    }
}
