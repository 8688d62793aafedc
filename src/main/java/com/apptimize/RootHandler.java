/*
 * The constructor keeps neither argument, so an instance holds no state.
 */
package com.apptimize;

// The head of a HandlerChain, where a walk enters it.
class RootHandler {
    RootHandler(HandlerChain chain, Object next) {
    }
}
