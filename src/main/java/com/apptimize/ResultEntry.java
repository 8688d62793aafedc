/*
 * Immutable pairing whose info is untyped and passed through as given.
 */
package com.apptimize;

// A built response with the information of the request it came from.
public class ResultEntry {
    final Experiment response;
    final Object info;

    public ResultEntry(Experiment response, Object info) {
        this.response = response;
        this.info = info;
    }
}
