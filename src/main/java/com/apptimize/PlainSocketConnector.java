/*
 * Opens each connection as a PlainSocketTransport over plain TCP, passing the URI, listener and
 * headers through unchanged; the transport starts connecting as soon as it is built.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

class PlainSocketConnector implements SocketConnector {
    final ConnectionManager outer;
    PlainSocketConnector(ConnectionManager outer) {
        this.outer = outer;
    }
    @Override
    public Transport connect(URI uri, SocketListener stream, List<Pair<String, String>> headers) {
        return new PlainSocketTransport(uri, stream, headers);
    }

}
