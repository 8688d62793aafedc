/*
 * isForced and isEnabled are separate answers, so a source can be forced either way.
 */
package com.apptimize;

// Where the sampling decision comes from: forced by the app, and whether it asks for sampling.
public interface SamplingSource {
    boolean isForced();

    boolean isEnabled();
}
