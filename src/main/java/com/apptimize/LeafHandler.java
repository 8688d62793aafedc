/*
 * Has no fields or methods; constructing it with a chain and a next object records nothing.
 */
package com.apptimize;

// The end of a HandlerChain, after the context has seen the experiment.
class LeafHandler {
    LeafHandler(HandlerChain chain, Object next) {
    }
}
