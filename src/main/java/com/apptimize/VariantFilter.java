package com.apptimize;

/** Passes the experiments that assign this user a variant. */
class VariantFilter implements Context2 {
    @Override
    public void visit(ResponseData experiment) {
    }

    boolean accepts(ResponseData experiment) {
        return experiment.getVariantId() != null && experiment.getVariantIndex() >= 0;
    }
}
