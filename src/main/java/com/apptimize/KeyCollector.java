/*
 * An allocation visitor that adds an experiment's test name to a set when the static-keys filter
 * accepts it and it is either forced or passes the active filter. The static-keys filter must be
 * set before visit, and the active filter whenever an experiment is not forced, or a
 * NullPointerException follows. getKeys returns the live set, so later visits still change it, and
 * the set keeps each name once.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/** Collects the names of the experiments that forced participation takes, or whose targeting holds. */
class KeyCollector implements AllocationStage {
    private StaticKeysFilter staticKeysFilter;
    private ActiveFilter activeFilter;
    private final Set<String> keys = new HashSet<>();

    @Override
    public void visit(Experiment experiment) {
        if (!staticKeysFilter.accepts(experiment)) {
            return;
        }
        if (staticKeysFilter.isForced(experiment) || activeFilter.accepts(experiment)) {
            keys.add(experiment.getTestName());
        }
    }

    static StaticKeysFilter setStaticKeysFilter(KeyCollector collector, StaticKeysFilter filter) {
        collector.staticKeysFilter = filter;
        return filter;
    }

    static ActiveFilter setActiveFilter(KeyCollector collector, ActiveFilter filter) {
        collector.activeFilter = filter;
        return filter;
    }

    static Set<String> getKeys(KeyCollector collector) {
        return collector.keys;
    }
}
