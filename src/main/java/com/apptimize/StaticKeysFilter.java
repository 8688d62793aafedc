/*
 * Records, for each experiment visited, whether the forced ids name it, and answers accepts for
 * that same experiment afterwards. A caller must therefore call visit with an experiment before
 * asking about it. The id set is copied once and never changes afterwards.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Forced participation: with forced ids set, only the experiments they name (by test or variant
 * id) are taken, and these whatever their targeting; with none, every experiment is.
 */
class StaticKeysFilter extends PassingInterceptor implements AllocationStage {
    private final Set<Long> forcedIds;
    // The experiment visited last, and whether forced ids name it.
    private Experiment experiment;
    private boolean forced;

    StaticKeysFilter(Set<Long> forcedIds) {
        // A null set becomes an empty one, which leaves the filter unrestricted; otherwise the ids
        // are copied, so later changes to the caller's set have no effect.
        this.forcedIds = forcedIds == null ? Collections.<Long>emptySet() : new HashSet<>(forcedIds);
    }

    @Override
    public void visit(Experiment experiment) {
        this.experiment = experiment;
        // Example: with forced ids {5}, an experiment with test id 5 or with variant id 5 is
        // forced, while one with test id 6 and a null variant id is not.
        forced = forcedIds.contains(experiment.getTestId())
                || (experiment.getVariantId() != null && forcedIds.contains(experiment.getVariantId()));
    }

    boolean isRestricted() {
        return !forcedIds.isEmpty();
    }

    boolean isForced(Experiment experiment) {
        // Compares by identity with the last visited experiment, so asking about any other
        // experiment gives false even when its ids are forced.
        return experiment == this.experiment && forced;
    }

    boolean accepts(Experiment experiment) {
        // Example: with no forced ids every experiment passes; with {5}, only an experiment found
        // forced on its latest visit passes.
        return !isRestricted() || isForced(experiment);
    }
}
