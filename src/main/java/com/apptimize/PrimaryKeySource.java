package com.apptimize;

/** The key of an experiment's assignment: its variant id, or null when it assigns no variant. */
class PrimaryKeySource implements Context2 {
    @Override
    public void visit(ResponseData experiment) {
    }

    Long keyOf(ResponseData experiment) {
        return experiment.getVariantIndex() < 0 ? null : experiment.getVariantId();
    }
}
