/*
 * Immutable carrier of a sample, its key and request info, none of them checked.
 */
package com.apptimize;

// A request to build a result from a local sample stored under a key.
public class ResultRequest {
    final Sample sample;
    final String key;
    final Object info;

    public ResultRequest(Sample sample, String key, Object info) {
        this.sample = sample;
        this.key = key;
        this.info = info;
    }
}
