/*
 * Immutable triple of longs. Its JSON form keeps a fixed position order, so test 12, generation 3,
 * variant 1 gives [12,3,1].
 */
package com.apptimize;

import org.json.JSONArray;

// The record of one experiment sent with events: its test id, generation and variant index; -1 when unknown.
public class ExperimentRecord {
    private final long testId;
    private final long generation;
    private final long variantIndex;

    /**
     * No checks are made, so -1 or any other value is stored as given.
     */
    public ExperimentRecord(long testId, long generation, long variantIndex) {
        this.testId = testId;
        this.generation = generation;
        this.variantIndex = variantIndex;
    }

    public long getTestId() {
        return testId;
    }

    public long getGeneration() {
        return generation;
    }

    public long getVariantIndex() {
        return variantIndex;
    }

    // The record as written in event payloads: [testId, generation, variantIndex].
    public JSONArray toJsonArray() {
        return new JSONArray().put(testId).put(generation).put(variantIndex);
    }
}
