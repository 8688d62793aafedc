/*
 * Turns connection events into MessageDispatcher calls; all state, including the identity fields
 * and the sending flag, lives in that dispatcher.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Hears the editor connection: greets the editor once connected, hands it each command, and stops
// sending queued messages when the connection closes.
class TransportCallback {
    private static final String TAG = TransportCallback.class.getSimpleName();
    final MessageDispatcher outer;

    TransportCallback(MessageDispatcher outer, Void unused) {
        this.outer = outer;
    }

    void onOpen() {
        try {
            // The greeting carries the dispatcher's app key, device id and version; if building it
            // throws, the error is logged and nothing is sent.
            JSONObject identity = new JSONObject();
            identity.put("appKey", outer.appKey);
            identity.put("deviceId", outer.deviceId);
            identity.put("version", outer.version);
            outer.sendMessage(identity);
        } catch (JSONException e) {
            ApptimizeLog.logErrorWithThrowable(TAG, e.getMessage(), e);
        }
    }

    void onMessage(JSONObject message, Analytics analytics) {
        // Messages pass straight through with the analytics object; nothing is parsed here.
        outer.handleMessage(message, analytics);
    }

    void onClose() {
        outer.setSending(false);
    }
}
