/*
 * One method, which takes an ActivityListener that is to receive activity lifecycle events.
 */
package com.apptimize;

// Where the tree registers for activity lifecycle events (the start joins it to ApptimizeRuntime's listeners).
interface LifecycleSource {
    void addCallback(ActivityListener callback);
}
