package com.apptimize;

// The end of a HandlerChain, after the context has seen the experiment.
class LeafHandler {
    final HandlerChain chain;
    final Object next;

    LeafHandler(HandlerChain chain, Object next) {
        this.chain = chain;
        this.next = next;
    }
}
