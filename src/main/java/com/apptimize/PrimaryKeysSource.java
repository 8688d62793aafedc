package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/** Collects the ids of the experiments whose targeting holds but that forced participation leaves out. */
class PrimaryKeysSource implements AllocationStage {
    private final Set<Long> keys;
    private ActiveFilter activeFilter;
    private StaticKeysFilter staticKeysFilter;
    private TrackedSink trackedSink;

    PrimaryKeysSource(Set<Long> keys) {
        this.keys = keys == null ? new HashSet<Long>() : keys;
    }

    @Override
    public void visit(ResponseData experiment) {
        if (staticKeysFilter.isRestricted() && activeFilter.accepts(experiment) && !trackedSink.isTracked(experiment)) {
            keys.add(experiment.getTestId());
        }
    }

    static ActiveFilter _access$1502(PrimaryKeysSource source, ActiveFilter filter) {
        source.activeFilter = filter;
        return filter;
    }

    static StaticKeysFilter _access$1602(PrimaryKeysSource source, StaticKeysFilter filter) {
        source.staticKeysFilter = filter;
        return filter;
    }

    static TrackedSink _access$1702(PrimaryKeysSource source, TrackedSink sink) {
        source.trackedSink = sink;
        return sink;
    }
}
