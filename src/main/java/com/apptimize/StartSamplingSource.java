/*
 * Answers both sampling questions from what it is given at construction: forced as passed, enabled
 * read from the config cache on each call.
 */
package com.apptimize;

// The start's answers for the sampling decision: forced as the start's method hooks are, enabled as the SDK state is.
final class StartSamplingSource implements SamplingSource {
    private final boolean forced;
    private final ConfigCache state;

    StartSamplingSource(boolean forced, ConfigCache state) {
        this.forced = forced;
        this.state = state;
    }

    @Override
    public boolean isForced() {
        return forced;
    }

    @Override
    public boolean isEnabled() {
        // A null cache counts as disabled.
        return state != null && state.isEnabled();
    }
}
