/*
 * Stages run in the order added and all before the builder, so filters have recorded the current
 * experiment when the builder asks them; add returns this for chaining.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/** Walks a config for the feature variables: each experiment goes to the stages added, then to the builder. */
class VariantVisitor implements AllocationStage {
    private final VariantBuilder builder;
    private final List<AllocationStage> stages = new ArrayList<>();

    VariantVisitor(VariantBuilder builder) {
        this.builder = builder;
    }

    VariantVisitor add(AllocationStage stage) {
        stages.add(stage);
        return this;
    }

    @Override
    public void visit(Experiment experiment) {
        for (AllocationStage stage : stages) {
            stage.visit(experiment);
        }
        builder.visit(experiment);
    }
}
