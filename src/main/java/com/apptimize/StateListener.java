package com.apptimize;

/** Told on the main thread when StateManager's state changes. */
public interface StateListener {
    /** A state was computed: {@code delta} holds its enrollment entries and the entries it dropped. */
    void onStateChanged(StateDelta delta);

    /** The snapshot was replaced (computed from a config or restored from another process). */
    void onSnapshotChanged(StateSnapshot oldSnapshot, StateSnapshot newSnapshot, SnapshotChangeType type);

    /** The state changed in another process of the app. */
    void onRemoteChange();
}
