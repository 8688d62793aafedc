/*
 * Maps test ids, as strings, to variant ids under a lock. A second add for the same test replaces
 * its variant, and build returns a copy, so later adds never change a map already handed out.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** The variant the user has in each experiment they take part in, by test id, as SDK parameters. */
class TrackedKeys {
    private final Map<String, Object> variants = new HashMap<>();

    private TrackedKeys() {
    }

    static TrackedKeys create() {
        return new TrackedKeys();
    }

    synchronized void add(Experiment experiment) {
        variants.put(String.valueOf(experiment.getTestId()), experiment.getVariantId());
    }

    synchronized Map<String, Object> build() {
        return new HashMap<>(variants);
    }
}
