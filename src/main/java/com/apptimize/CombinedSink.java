/*
 * Lets two allocation stages stand where one is expected. The first sees each experiment before
 * the second, and an exception from the first means the second never sees it.
 */
package com.apptimize;

/** Hands each experiment to two sinks in turn. */
class CombinedSink implements AllocationStage {
    private final AllocationStage first;
    private final AllocationStage second;

    CombinedSink(AllocationStage first, AllocationStage second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void visit(Experiment experiment) {
        first.visit(experiment);
        second.visit(experiment);
    }
}
