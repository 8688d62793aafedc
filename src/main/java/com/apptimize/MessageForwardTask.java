package com.apptimize;

import org.json.JSONObject;

class MessageForwardTask extends BaseRunnable {
    final MessageReceiver outer;
    final JSONObject message;
    MessageForwardTask(MessageReceiver outer, JSONObject message) {
        this.outer = outer;
        this.message = message;
    }
    @Override
    public void run() {
        ComponentTree.access$3900(outer.owner, message);
    }

}
