/*
 * A test-event listener that forwards each event's name, type and attributes to the dispatcher.
 */
package com.apptimize;

import java.util.Map;

// Passes the events the app tracks on to the editor connection.
class EditorEventForwarder implements TestEventListener {
    final MessageDispatcher outer;

    EditorEventForwarder(MessageDispatcher outer, Void unused) {
        this.outer = outer;
    }

    @Override
    public void onTestChanged(long testId) {
    }

    @Override
    public void onEvent(String eventName, EventType type, Map<String, Object> attributes) {
        outer.sendEvent(eventName, type, attributes);
    }
}
