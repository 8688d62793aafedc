/*
 * Forwards every experiment the walk visits into the shared Trace, keeping each test id reached
 * with its variant; it filters nothing.
 */
package com.apptimize;

// The end of a tracing HandlerChain: records each experiment the configuration walk reaches.
class TraceCallback implements AllocationStage {
    final TracingInterceptor outer;
    final Trace trace;

    TraceCallback(TracingInterceptor outer, Trace trace) {
        this.outer = outer;
        this.trace = trace;
    }

    @Override
    public void visit(Experiment experiment) {
        trace.record(experiment);
    }
}
