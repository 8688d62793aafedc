package com.apptimize;

/** The key of an experiment's assignment: its variant id, or null when it assigns no variant. */
class PrimaryKeySource implements AllocationStage {
    // The experiment visited last and its key.
    private ResponseData experiment;
    private Long key;

    @Override
    public void visit(ResponseData experiment) {
        this.experiment = experiment;
        key = experiment.getVariantIndex() < 0 ? null : experiment.getVariantId();
    }

    Long keyOf(ResponseData experiment) {
        return experiment == this.experiment ? key : null;
    }
}
