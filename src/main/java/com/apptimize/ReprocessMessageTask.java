/*
 * Hands the stored Message to the transport's sendMessage when run, deferring the send to
 * whichever thread executes the task.
 */
package com.apptimize;

import android.os.Message;

class ReprocessMessageTask extends BaseRunnable {
    final Message msg;
    final ServiceEventTransport transport;
    
    ReprocessMessageTask(final ServiceEventTransport transport, final Message msg) {
        this.transport = transport;
        this.msg = msg;
    }
    
    @Override
    public void run() {
        this.transport.sendMessage(this.msg);
    }
}
