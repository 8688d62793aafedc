package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

class SocketFactory implements SocketConnector {
    final ConnectionManager outer;
    SocketFactory(ConnectionManager outer) {
        this.outer = outer;
    }
    @Override
    public Transport connect(URI uri, Stream stream, List<Pair<String, String>> headers) {
        return new PlainSocketTransport(uri, stream, headers);
    }

}
