package com.apptimize;

import java.util.Arrays;

// Details of a mismatch a client found: the checksum sent with a result differs from its own.
class ReportMismatchTask extends BaseRunnable {
    final ServiceEventTransport transport;
    final String instanceId;
    final String name;
    final Object[] members;
    final long checksum;
    final long version;

    ReportMismatchTask(ServiceEventTransport transport, String instanceId, String name, Object[] members, long checksum, long version) {
        this.transport = transport;
        this.instanceId = instanceId;
        this.name = name;
        this.members = members;
        this.checksum = checksum;
        this.version = version;
    }

    @Override
    public void run() {
        ApptimizeLog.logDebug(ServiceEventTransport.TAG, instanceId + "." + name + Arrays.toString(members) + " " + checksum + " != " + version);
    }
}
