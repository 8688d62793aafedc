/*
 * A single-method contract that opens a Transport to an endpoint with the given headers.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

public interface SocketConnector {
    Transport connect(URI endpoint, SocketListener source, List<Pair<String, String>> headers);
}
