/*
 * Hands out a new plain socket connector, built around this manager, on every call.
 */
package com.apptimize;

// Gives the socket connector that the editor connection uses.
class ConnectionManager {
    SocketConnector getConnector() {
        return new PlainSocketConnector(this);
    }
}
