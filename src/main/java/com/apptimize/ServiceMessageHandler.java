/*
 * Handler bound to the given looper that runs each incoming Message through a DispatchMessageTask,
 * synchronously on that looper's thread.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// Receives the service's replies in a client process and runs them through DispatchMessageTask.
class ServiceMessageHandler extends Handler {
    final ServiceEventTransport transport;

    ServiceMessageHandler(ServiceEventTransport transport, Looper looper) {
        super(looper);
        this.transport = transport;
    }

    @Override
    public void handleMessage(Message msg) {
        new DispatchMessageTask(this, msg).run();
    }

    /**
     * Lets DispatchMessageTask fall back to Handler's own handleMessage, which does nothing, for
     * messages it does not handle.
     */
    static void handleUnknownMessage(ServiceMessageHandler handler, Message msg) {
        handler.handleUnknown(msg);
    }

    private void handleUnknown(Message msg) {
        super.handleMessage(msg);
    }
}
