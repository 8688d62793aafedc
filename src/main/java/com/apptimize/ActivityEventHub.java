/*
 * Works in two directions: listeners register through addListener, and events from the method
 * hooks come in through forwardEvent.
 */
package com.apptimize;

// Where activity listeners register and hooked activity events arrive (ApptimizeRuntime).
interface ActivityEventHub {
    void addListener(ActivityListener listener);

    void forwardEvent(ActivityEvent event);
}
