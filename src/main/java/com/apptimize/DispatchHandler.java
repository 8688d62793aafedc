/*
 * Walks the chain's linked nodes and calls visit on each allocation stage with the same
 * experiment.
 */
package com.apptimize;

// The part of a HandlerChain that hands each experiment to the stages linked after it, in the order
// they were added, then to the context.
class DispatchHandler {
    final HandlerChain chain;

    DispatchHandler(HandlerChain chain) {
        this.chain = chain;
    }

    void dispatch(Experiment experiment) {
        // Starts at the node after the head of chain.second and follows each node's second link
        // until it is no longer a HandlerNode, visiting each node's first as an AllocationStage.
        for (Object node = ((HandlerNode) chain.second).second; node instanceof HandlerNode;
                node = ((HandlerNode) node).second) {
            ((AllocationStage) ((HandlerNode) node).first).visit(experiment);
        }
        ((AllocationStage) ((HandlerNode) chain.first).second).visit(experiment);
    }
}
