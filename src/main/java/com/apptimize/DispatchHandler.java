package com.apptimize;

// The part of a HandlerChain that hands each experiment to the added stages, then to the context.
class DispatchHandler {
    final HandlerChain chain;

    DispatchHandler(HandlerChain chain) {
        this.chain = chain;
    }

    void dispatch(Context2 context, ResponseData experiment) {
        for (ResponseParser.Visitor stage : chain.stages) {
            stage.visit(experiment);
        }
        context.visit(experiment);
    }
}
