/*
 * The flag starts false; since middle and root point back to this object, all three paths reach
 * the same connected flag.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

// Holds the result of the connection check that a JsonResponseHandler answers: whether the
// server confirmed the connection. Its owner chain (middle, root) ends in itself.
class ResponseOwner {
    final ResponseOwner middle = this;
    final ResponseOwner root = this;
    final AtomicBoolean connected = new AtomicBoolean();
}
