/*
 * A single callback with no arguments; it carries only the signal, not the data.
 */
package com.apptimize;

// Told when new data waits to be sent.
public interface DataListener {
    void onDataChanged();
}
