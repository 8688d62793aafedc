/*
 * Writes results for each qualifying experiment into the maps and list its creator passed in, so
 * the caller reads the output from those shared collections.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * Builds the feature variables: the values of every experiment whose targeting holds and that
 * assigns a variant, whatever the user's participation, with the id behind each name and the flag nodes.
 */
class VariantBuilder implements AllocationStage {
    private final Map<String, ValueResult> variables;
    private final Map<String, Long> testIds;
    private final List<JsonNode> flags;
    private PrimaryKeySource keySource;
    private ActiveFilter activeFilter;

    VariantBuilder(Map<String, ValueResult> variables, Map<String, Long> testIds, List<JsonNode> flags, Analytics analytics) {
        this.variables = variables;
        this.testIds = testIds;
        this.flags = flags;
    }

    @Override
    public void visit(Experiment experiment) {
        // Both collaborators must be installed through the static setters before the first visit;
        // the active filter is consulted only when the key source yields a key.
        if (keySource.keyOf(experiment) != null && activeFilter.accepts(experiment)) {
            SnapshotWriter.putResults(experiment, variables, testIds, flags);
        }
    }

    /**
     * Returns the source it installs, so a caller can set and keep it in one step.
     */
    static PrimaryKeySource setKeySource(VariantBuilder builder, PrimaryKeySource source) {
        builder.keySource = source;
        return source;
    }

    static ActiveFilter setActiveFilter(VariantBuilder builder, ActiveFilter filter) {
        builder.activeFilter = filter;
        return filter;
    }
}
