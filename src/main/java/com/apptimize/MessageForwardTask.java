/*
 * Runnable that forwards the JSON message captured at construction to the owner's sendToBridge
 * method when run.
 */
package com.apptimize;

import org.json.JSONObject;

class MessageForwardTask extends BaseRunnable {
    final DispatcherDelegate outer;
    final JSONObject message;
    MessageForwardTask(DispatcherDelegate outer, JSONObject message) {
        this.outer = outer;
        this.message = message;
    }
    @Override
    public void run() {
        outer.owner.sendToBridge(message);
    }

}
