/*
 * Remembers the key of the experiment visited last. keyOf answers only for that same instance,
 * compared by identity, and gives null for any other. A variant index of -1 gives null, while 0
 * gives the variant id.
 */
package com.apptimize;

/** The key of an experiment's assignment: its variant id, or null when it assigns no variant. */
class PrimaryKeySource implements AllocationStage {
    // The experiment visited last and its key.
    private Experiment experiment;
    private Long key;

    @Override
    public void visit(Experiment experiment) {
        this.experiment = experiment;
        key = experiment.getVariantIndex() < 0 ? null : experiment.getVariantId();
    }

    Long keyOf(Experiment experiment) {
        return experiment == this.experiment ? key : null;
    }
}
