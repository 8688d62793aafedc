/*
 * Implementers are driven through onStart, onStop and onRelease, and they expose checksum as a
 * long.
 */
package com.apptimize;

/** A part of the library that follows its start/stop/release cycle and reports a state checksum. */
public interface LifecycleComponent {
    void onStart();

    void onStop();

    void onRelease();

    long checksum();
}
