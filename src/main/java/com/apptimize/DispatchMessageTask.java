/*
 * Routes an Android Message to the service transport by its what code: 1 schedules a check, 2
 * passes the message to ServiceEventTransport.handleResult, 4 signals the transport is ready, 3
 * notifies the listener, and 5 marks the transport enabled and calls disable. Other codes go to
 * handleUnknownMessage. While the count read at the start is zero, each case returns after its own
 * step.
 */
package com.apptimize;

import android.os.Message;

class DispatchMessageTask extends BaseRunnable {
    final Message msg;
    final ServiceMessageHandler handler;
    
    DispatchMessageTask(final ServiceMessageHandler handler, final Message msg) {
        this.handler = handler;
        this.msg = msg;
    }
    
    @Override
    public void run() {
        // Cached in a local so every case tests the same value, even if the static field changes
        // while run is executing.
        final int count = ApptimizeManager.count;
        // Each handled message falls through to the next step while count is non-zero.
        switch (this.msg.what) {
            case 1: {
                this.handler.transport.scheduleCheck(this.msg);
                if (count == 0) {
                    return;
                }
            }
            case 2: {
                ServiceEventTransport.handleResult(this.handler.transport, this.msg);
                if (count == 0) {
                    return;
                }
            }
            case 4: {
                this.handler.transport.onReady();
                if (count == 0) {
                    return;
                }
            }
            case 3: {
                // With no listener set, case 3 and every case falling into it stop here, so no
                // later step runs.
                if (this.handler.transport.listener == null) {
                    return;
                }
                // An arg1 of 0 fires onTimeout, and with a zero count returns there; otherwise
                // onStateChange follows. Any other arg1 fires only onStateChange.
                if (this.msg.arg1 == 0) {
                    this.handler.transport.listener.onTimeout();
                    if (count == 0) {
                        return;
                    }
                }
                this.handler.transport.listener.onStateChange();
                if (count == 0) {
                    return;
                }
            }
            case 5: {
                this.handler.transport.enabled = true;
                Apptimize.disable();
                if (count == 0) {
                    return;
                }
                // Reached only with a non-zero count, so code 5 and every case that falls into it
                // also end in handleUnknownMessage.
                ServiceMessageHandler.handleUnknownMessage(this.handler, this.msg);
                return;
            }
            default: {
                ServiceMessageHandler.handleUnknownMessage(this.handler, this.msg);
                return;
            }
        }
    }
}
