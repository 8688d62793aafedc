/*
 * An allocation stage that stores, on each visit, the experiment and one yes-or-no participation
 * result; isTracked answers only for that last experiment. Its key source and its filters are
 * injected through the static setters, which return what they set, and all of them must be set
 * before the first visit.
 */
package com.apptimize;

/**
 * Decides the experiments the user takes part in: those forced on them, or (without forced ids)
 * those whose targeting holds; a user without a key takes part in none.
 */
class ParticipationFilter implements AllocationStage {
    private ParticipationKeySource keySource;
    private ActiveFilter activeFilter;
    private StaticKeysFilter staticKeysFilter;
    // The experiment visited last, and whether the user takes part in it.
    private Experiment experiment;
    private boolean tracked;

    @Override
    public void visit(Experiment experiment) {
        this.experiment = experiment;
        // E.g. when forced ids exist, an experiment that has a key but is not forced gives false
        // even if its targeting holds; the key source must already have visited the same
        // experiment, or keyOf gives null.
        tracked = keySource.keyOf(experiment) != null && (staticKeysFilter.isRestricted()
                ? staticKeysFilter.isForced(experiment) : activeFilter.accepts(experiment));
    }

    boolean isTracked(Experiment experiment) {
        // The comparison is by identity, so any other experiment, even an equal one, gives false.
        return experiment == this.experiment && tracked;
    }

    static ParticipationKeySource setKeySource(ParticipationFilter sink, ParticipationKeySource source) {
        sink.keySource = source;
        return source;
    }

    static ActiveFilter setActiveFilter(ParticipationFilter sink, ActiveFilter filter) {
        sink.activeFilter = filter;
        return filter;
    }

    static StaticKeysFilter setStaticKeysFilter(ParticipationFilter sink, StaticKeysFilter filter) {
        sink.staticKeysFilter = filter;
        return filter;
    }
}
