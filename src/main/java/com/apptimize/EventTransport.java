/*
 * An abstract contract for reporting events and results, setting a session lock listener, and
 * sending sync, refresh and session-start requests.
 */
package com.apptimize;

abstract class EventTransport {
    abstract int getPid();
    abstract void bind();

    abstract void reportEvent(String instanceId, String targetValue, long checksum, Object[] args);
    abstract void reportResult(String name, String instanceId, long amount, Object[] members);

    abstract void setListener(SessionLockListener listener);

    abstract void requestSync();
    abstract void requestRefresh();
    abstract void startSession();
}
