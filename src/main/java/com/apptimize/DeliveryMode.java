/*
 * EntryStore.commitEntry tests only for IMMEDIATE; any other value, BATCHED included, goes to the
 * buffer.
 */
package com.apptimize;

// How the event queue stores an event: written to the store at once, or kept in the in-memory
// buffer until the next flush.
enum DeliveryMode {
    IMMEDIATE,
    BATCHED
}
