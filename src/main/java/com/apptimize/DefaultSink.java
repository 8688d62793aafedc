/*
 * A do-nothing event transport for the current process. Reports go only to the local debug log,
 * and every binding, listener, sync, refresh and session call does nothing.
 */
package com.apptimize;

import android.os.Process;

// The manager's transport before initialize(): this process only, nothing bound, so events go nowhere.
final class DefaultSink extends EventTransport {
    private static final String TAG = DefaultSink.class.getSimpleName();
    final ApptimizeManager manager;

    DefaultSink(ApptimizeManager manager) {
        this.manager = manager;
    }

    @Override
    int getPid() {
        // Reports this process's own id, since nothing here talks to another process.
        return Process.myPid();
    }

    @Override
    void bind() {
    }

    @Override
    void reportEvent(String instanceId, String targetValue, long checksum, Object[] args) {
        // Only the instance id and target value are logged; the checksum and arguments are
        // dropped.
        ApptimizeLog.logLocalDebug(TAG, instanceId + " " + targetValue);
    }

    @Override
    void reportResult(String name, String instanceId, long amount, Object[] members) {
        ApptimizeLog.logLocalDebug(TAG, name + " " + instanceId);
    }

    @Override
    void setListener(SessionLockListener listener) {
    }

    @Override
    void requestSync() {
    }

    @Override
    void requestRefresh() {
    }

    @Override
    void startSession() {
    }
}
