/*
 * Acts as an allocation stage that fills collections owned by the caller as experiments are
 * visited. It first asks its participation and variant filters. It then records the id in
 * trackedIds, puts a new ResultEntry into entries and hands the experiment to putResults. The
 * filters are not constructor arguments; they are attached through the static setters and must be
 * in place before the first visit, since visit dereferences both. previousEntries is only read, to
 * carry an entry's info over while its variant is unchanged.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;
import java.util.Map;

/**
 * Writes the snapshot's share of each experiment the user takes part in and that assigns them a
 * variant: its enrollment entry (kept from the previous state while the variant is the same), its
 * id, its variables and the id behind each of their names, and its flag nodes.
 */
class SnapshotWriter implements AllocationStage {
    private final Map<Long, ResultEntry> previousEntries;
    private final Map<Long, ResultEntry> entries;
    private final Set<Long> trackedIds;
    private final Map<String, ValueResult> variables;
    private final Map<String, Long> testIds;
    private final List<JsonNode> flags;
    private final Analytics analytics;
    private VariantFilter variantFilter;
    private ParticipationFilter participationFilter;

    SnapshotWriter(Map<Long, ResultEntry> previousEntries, Map<Long, ResultEntry> entries, Set<Long> trackedIds,
            Map<String, ValueResult> variables, Map<String, Long> testIds, List<JsonNode> flags, Analytics analytics) {
        this.previousEntries = previousEntries;
        this.entries = entries;
        this.trackedIds = trackedIds;
        this.variables = variables;
        this.testIds = testIds;
        this.flags = flags;
        this.analytics = analytics;
    }

    @Override
    public void visit(Experiment experiment) {
        // An experiment not tracked by participation, or rejected by the variant filter, leaves
        // every collection untouched.
        if (!participationFilter.isTracked(experiment) || !variantFilter.accepts(experiment)) {
            return;
        }
        Long id = experiment.getTestId();
        trackedIds.add(id);
        ResultEntry previous = previousEntries.get(id);
        // Example: previousEntries holds id 7 with variant 12. If this experiment again has
        // variant 12, the old entry's info is kept. If it now has variant 13, or id 7 had no
        // entry, the executor's current time is used.
        Object since = previous != null && experiment.getVariantId().equals(previous.response.getVariantId())
                ? previous.info : Long.valueOf(analytics.getExecutor().currentTime());
        entries.put(id, new ResultEntry(experiment, since));
        putResults(experiment, variables, testIds, flags);
    }

    /** Puts an experiment's value results under their keys, its id under their keys and its name, and its nodes in the flags. */
    static void putResults(Experiment experiment, Map<String, ValueResult> values, Map<String, Long> ids, List<JsonNode> flags) {
        Long id = experiment.getTestId();
        if (experiment.getTestName() != null) {
            // An unnamed experiment adds only its value keys to ids.
            ids.put(experiment.getTestName(), id);
        }
        for (ResultItem result : experiment.getResults()) {
            if (result instanceof ValueResult) {
                ValueResult value = (ValueResult) result;
                // Keys are shared across experiments, so a later experiment with the same key
                // replaces the earlier value and its id; visit order decides which one is kept.
                values.put(value.getKey(), value);
                ids.put(value.getKey(), id);
            } else if (result instanceof NodeResult) {
                // Node results are appended in visit order, and result items of any other kind are
                // ignored.
                flags.add(((NodeResult) result).getNode());
            }
        }
    }

    /**
     * Returns the filter it attached so a caller can create, attach and keep it in one expression.
     */
    static VariantFilter setVariantFilter(SnapshotWriter writer, VariantFilter filter) {
        writer.variantFilter = filter;
        return filter;
    }

    /**
     * Like setVariantFilter, returns the filter so it can be attached and kept in one expression.
     */
    static ParticipationFilter setParticipationFilter(SnapshotWriter writer, ParticipationFilter filter) {
        writer.participationFilter = filter;
        return filter;
    }
}
