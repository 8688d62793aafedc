/*
 * Carries a checksum mismatch report, the name plus the message's and the local checksum, and when
 * run hands a LogChecksumTask built from itself to Dispatcher.dispatch under the transport's tag.
 */
package com.apptimize;

class ChecksumMismatchTask extends BaseRunnable {
    final ServiceEventTransport transport;
    final String name;
    final long msgChecksum;
    final long myChecksum;
    
    ChecksumMismatchTask(final ServiceEventTransport transport, final String name, final long msgChecksum, final long myChecksum) {
        this.transport = transport;
        this.name = name;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
    }
    
    @Override
    public void run() {
        Dispatcher.dispatch(ServiceEventTransport.TAG, new LogChecksumTask(this));
    }
}
