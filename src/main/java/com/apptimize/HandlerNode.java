/*
 * Mutable pair: both fields can be reassigned after construction.
 */
package com.apptimize;

// A pair of handlers in a HandlerChain.
class HandlerNode {
    Object first;
    Object second;

    HandlerNode(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
