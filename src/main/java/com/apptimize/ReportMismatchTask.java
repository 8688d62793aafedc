/*
 * Passes ServiceEventTransport.TAG first and hands the other values to the superclass unchanged;
 * the transport itself is not kept.
 */
package com.apptimize;

// Details of a mismatch a client found: the checksum sent with a result differs from its own.
class ReportMismatchTask extends VariableMismatchTask {
    ReportMismatchTask(ServiceEventTransport transport, String instanceId, String name, Object[] members, long checksum, long version) {
        super(ServiceEventTransport.TAG, instanceId, name, members, checksum, version);
    }
}
