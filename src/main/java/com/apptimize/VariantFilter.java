/*
 * Remembers the last experiment visited and whether it has a variant id and a non-negative index;
 * an id with index -1 is rejected.
 */
package com.apptimize;

/** Passes the experiments that assign this user a variant. */
class VariantFilter implements AllocationStage {
    // The experiment visited last, and whether it assigns a variant.
    private Experiment experiment;
    private boolean accepted;

    @Override
    public void visit(Experiment experiment) {
        this.experiment = experiment;
        accepted = experiment.getVariantId() != null && experiment.getVariantIndex() >= 0;
    }

    boolean accepts(Experiment experiment) {
        // This is an identity check, not equals: any other experiment, or a query before visit,
        // gives false.
        return experiment == this.experiment && accepted;
    }
}
