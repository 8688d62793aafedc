/*
 * Observer contract with two callbacks, receiving test ids, event names, event types and attribute
 * maps.
 */
package com.apptimize;

import java.util.Map;

// Told when a test is touched and when an event is tracked.
public interface TestEventListener {
    void onTestChanged(long testId);

    void onEvent(String eventName, EventType type, Map<String, Object> attributes);
}
