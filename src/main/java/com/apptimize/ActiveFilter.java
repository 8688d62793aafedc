/*
 * Decides, per test id, whether all of an experiment's targeting conditions hold against the one
 * context given at construction, and caches that answer.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Passes the experiments whose targeting conditions all hold in the context (an unknown result
 * does not hold). Each experiment is evaluated once.
 */
class ActiveFilter implements AllocationStage {
    private final EvalContext context;
    private final Map<Long, Boolean> results = new HashMap<>();

    ActiveFilter(EvalContext context) {
        this.context = context;
    }

    @Override
    public void visit(Experiment experiment) {
        // Visiting only fills the cache; the boolean is dropped here and read later through
        // accepts.
        accepts(experiment);
    }

    /**
     * Synchronized so concurrent callers compute and store one answer per test id; experiments
     * that share a test id share the first one's answer.
     */
    synchronized boolean accepts(Experiment experiment) {
        Boolean result = results.get(experiment.getTestId());
        if (result == null) {
            // With no conditions the loop does not run and the experiment passes.
            result = Boolean.TRUE;
            for (TriggerCondition condition : experiment.getConditions()) {
                Boolean value = condition.evaluate(context);
                // The first failing condition ends the loop, so later conditions are not
                // evaluated.
                if (value == null || !value.booleanValue()) {
                    result = Boolean.FALSE;
                    break;
                }
            }
            results.put(experiment.getTestId(), result);
        }
        return result.booleanValue();
    }
}
