/*
 * Runs as an allocation stage over experiments and adds each matching test id to a shared set. All
 * three filters must be set through the static setters before visit, or visit dereferences a null
 * filter.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/** Collects the ids of the experiments whose targeting holds but that forced participation leaves out. */
class ExcludedIdsCollector implements AllocationStage {
    private final Set<Long> keys;
    private ActiveFilter activeFilter;
    private StaticKeysFilter staticKeysFilter;
    private ParticipationFilter participationFilter;

    ExcludedIdsCollector(Set<Long> keys) {
        // A given set is filled in place, so the caller sees the collected ids. Only a null
        // argument gets a fresh set.
        this.keys = keys == null ? new HashSet<Long>() : keys;
    }

    @Override
    public void visit(Experiment experiment) {
        // An id is added only while static keys restrict, the experiment is active and
        // participation doesn't track it. A duplicate id leaves the set unchanged.
        if (staticKeysFilter.isRestricted() && activeFilter.accepts(experiment) && !participationFilter.isTracked(experiment)) {
            keys.add(experiment.getTestId());
        }
    }

    /**
     * Each setter returns the filter it stored, so a caller can set and keep it in one expression.
     */
    static ActiveFilter setActiveFilter(ExcludedIdsCollector source, ActiveFilter filter) {
        source.activeFilter = filter;
        return filter;
    }

    static StaticKeysFilter setStaticKeysFilter(ExcludedIdsCollector source, StaticKeysFilter filter) {
        source.staticKeysFilter = filter;
        return filter;
    }

    static ParticipationFilter setParticipationFilter(ExcludedIdsCollector source, ParticipationFilter filter) {
        source.participationFilter = filter;
        return filter;
    }
}
