package com.apptimize;

// The head of a HandlerChain, where a walk enters it.
class RootHandler {
    final HandlerChain chain;
    final Object next;

    RootHandler(HandlerChain chain, Object next) {
        this.chain = chain;
        this.next = next;
    }
}
