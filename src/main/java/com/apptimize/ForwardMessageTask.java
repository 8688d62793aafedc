/*
 * Sends one stored Message through the transport's sendMessage, so the send happens on whichever
 * thread or queue executes this task.
 */
package com.apptimize;

import android.os.Message;

class ForwardMessageTask extends BaseRunnable {
    final Message msg;
    final ServiceEventTransport transport;
    
    ForwardMessageTask(final ServiceEventTransport transport, final Message msg) {
        this.transport = transport;
        this.msg = msg;
    }
    
    @Override
    public void run() {
        this.transport.sendMessage(this.msg);
    }
}
