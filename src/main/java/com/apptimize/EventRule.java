/*
 * Immutable pair of a trigger name and the event to dispatch, kept as an untyped Object.
 */
package com.apptimize;

// An event that a view node dispatches when the given trigger happens to it.
class EventRule {
    private final String trigger;
    private final Object event;

    EventRule(String trigger, Object event) {
        this.trigger = trigger;
        this.event = event;
    }

    String getTrigger() {
        return trigger;
    }

    Object getEvent() {
        return event;
    }
}
