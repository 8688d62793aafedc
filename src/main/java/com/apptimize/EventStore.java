/*
 * Opens read or write transactions over stored events, or clears them all.
 */
package com.apptimize;

public interface EventStore {
    StoreTransaction openReadTransaction();
    WriteTransaction openWriteTransaction();
    void reset();
}
