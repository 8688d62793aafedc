/*
 * Ties a LifecycleComponent copy to its MethodTable and the ApptimizeManager. Building one
 * registers it under its name. call reports a local change upward, replay applies a reported one
 * and returns the new checksum, and refresh stores the checksum that getVersion returns. replay
 * and refresh share the object's lock, so refresh cannot read the checksum while a replay on this
 * object runs.
 */
package com.apptimize;

// A state object kept the same in every process of the app. Each process holds its own copy; the calls
// that change a copy are reported with the copy's checksum, and the service process replays them on its
// own copy and compares the checksums.
class ReplicatedState {
    private static final String TAG = ReplicatedState.class.getSimpleName();

    private final String name;
    private final LifecycleComponent target;
    private final MethodTable<?> methods;
    private final ApptimizeManager manager;
    private final Tracker tracker = new Tracker();
    private long version;

    // Registers the copy with the manager under its name.
    ReplicatedState(String name, LifecycleComponent target, MethodTable<?> methods, ApptimizeManager manager) {
        this.name = name;
        this.target = target;
        this.methods = methods;
        this.manager = manager;
        manager.putVariable(name, this);
    }

    // Reports a call made on this process's copy, with the copy's checksum after it.
    void call(String method, Long checksum, Object... args) {
        // The checksum is not computed here; the caller passes it, and it may be null.
        manager.recordEvent(name, method, checksum, args);
    }

    // Replays a reported call on this copy (if it is one of its methods) and returns the checksum after it.
    synchronized long replay(String method, Object[] args) {
        // An unknown method is skipped without logging, and a checksum is still returned, so a
        // mismatch shows up when the checksums are compared.
        Throwable failure = methods.has(method) ? methods.invoke(method, args) : null;
        if (failure != null) {
            ApptimizeLog.logErrorWithThrowable(TAG, method, failure);
        }
        // The checksum is taken even after a failed invoke, so it reflects whatever part of the
        // change was made.
        return target.checksum();
    }

    // Takes the checksum of the copy as it is now.
    synchronized void refresh() {
        version = target.checksum();
    }

    synchronized long getVersion() {
        return version;
    }

    Tracker getTracker() {
        return tracker;
    }

    // Tells the other processes that this copy changed, so that they check theirs.
    final class Tracker {
        void update() {
            // Sends the live checksum, not version, so update does not need refresh to run first.
            manager.logValue(name, target.checksum());
        }
    }
}
