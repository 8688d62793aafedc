package com.apptimize;

/**
 * Hook on the calendar method HookManager probes on newer platforms: the same two-call check as
 * GregorianChangeListener.
 */
class CalendarFieldsListener extends GregorianChangeListener {
}
