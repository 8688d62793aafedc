/*
 * Chains allocation stages as linked HandlerNode pairs. The first pair holds the root handler and
 * the context. The second holds a dispatch handler followed by any added stages and then a leaf.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class HandlerChain extends HandlerNode implements AllocationStage {
    public HandlerChain(AllocationStage context) {
        super(null, null);
        first = new HandlerNode(new RootHandler(this, null), context);
        second = new HandlerNode(new DispatchHandler(this), new LeafHandler(this, null));
    }

    List<Interceptor<?, ?>> interceptors = new ArrayList<>();

    public HandlerChain addInterceptor(Interceptor<?, ?> interceptor) {
        interceptors.add(interceptor);
        return this;
    }

    // Adds a stage that sees each experiment before the context does: a node linked in ahead of the leaf.
    public HandlerChain add(AllocationStage stage) {
        // Stages are appended in call order: add(A) and then add(B) give dispatch, A, B, leaf.
        HandlerNode node = (HandlerNode) second;
        while (node.second instanceof HandlerNode) {
            node = (HandlerNode) node.second;
        }
        node.second = new HandlerNode(stage, node.second);
        return this;
    }

    /**
     * This relies on the layout set up by the constructor; add never replaces the dispatch
     * handler, so the casts hold.
     */
    @Override
    public void visit(Experiment experiment) {
        ((DispatchHandler) ((HandlerNode) second).first).dispatch(experiment);
    }
}
