/*
 * Collects test id to variant id pairs under a lock, keyed by the id as a string. A repeat id only
 * replaces its variant and keeps its first position.
 */
package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

// What one traced evaluation of a configuration saw: each experiment's id and its variant id.
final class Trace {
    private final Map<String, Object> data = new LinkedHashMap<String, Object>();

    static Trace begin() {
        return new Trace();
    }

    synchronized void record(Experiment experiment) {
        data.put(String.valueOf(experiment.getTestId()), experiment.getVariantId());
    }

    synchronized Map<String, Object> getData() {
        // The live map is returned, so later records show through it.
        return data;
    }
}
