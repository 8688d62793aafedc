package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/** Walks a config for the feature variables: each experiment goes to the stages added, then to the builder. */
class VariantVisitor implements Context2 {
    private final VariantBuilder builder;
    private final List<Context2> stages = new ArrayList<>();

    VariantVisitor(VariantBuilder builder) {
        this.builder = builder;
    }

    VariantVisitor add(Context2 stage) {
        stages.add(stage);
        return this;
    }

    @Override
    public void visit(ResponseData experiment) {
        for (Context2 stage : stages) {
            stage.visit(experiment);
        }
        builder.visit(experiment);
    }
}
