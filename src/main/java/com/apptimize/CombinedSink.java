package com.apptimize;

/** Hands each experiment to two sinks in turn. */
class CombinedSink implements Context2 {
    private final Context2 first;
    private final Context2 second;

    CombinedSink(Context2 first, Context2 second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void visit(ResponseData experiment) {
        first.visit(experiment);
        second.visit(experiment);
    }
}
