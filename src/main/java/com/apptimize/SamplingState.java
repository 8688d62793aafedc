/*
 * value is the stored code and differs from ordinal(): UNKNOWN, ordinal 0, stores -1, and
 * OPTED_OUT, ordinal 5, stores 4.
 */
package com.apptimize;

// Sampling states, with the stored value of each and the share of installs it rolls out to.
public enum SamplingState {
    UNKNOWN(-1, 0.0),
    DISABLED(0, 0.0),
    ACTIVE(1, 0.1),
    PENDING(2, 0.0),
    ENABLED(3, 0.01),
    OPTED_OUT(4, 0.05);

    private final int value;
    private final double fraction;

    SamplingState(int value, double fraction) {
        this.value = value;
        this.fraction = fraction;
    }

    public int getValue() {
        return value;
    }

    public double getFraction() {
        return fraction;
    }
}
