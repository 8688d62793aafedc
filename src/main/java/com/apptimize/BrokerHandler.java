/*
 * Runs on the looper it is given, so every broker call below happens on that thread, one message
 * at a time.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// Receives the clients' messages in the service process and hands each kind to the broker.
class BrokerHandler extends Handler {
    final ProcessMessageBroker broker;

    BrokerHandler(ProcessMessageBroker broker, Looper looper) {
        super(looper);
        this.broker = broker;
    }

    @Override
    public void handleMessage(Message msg) {
        // The codes are 1 update, 2 register, 3 broadcast, 4 acquire, 5 release and 6 pause, and
        // clients must send these same values. Any other code falls to Handler's default, which
        // does nothing with it.
        switch (msg.what) {
            case 1:
                broker.handleUpdate(msg);
                break;
            case 2:
                broker.handleRegister(msg);
                break;
            case 3:
                broker.handleBroadcast(msg);
                break;
            case 4:
                broker.handleAcquire(msg);
                break;
            case 5:
                broker.handleRelease(msg);
                break;
            case 6:
                broker.pause();
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
