/*
 * Two optional durations in milliseconds, boxed so that either may be null.
 */
package com.apptimize;

// Connection settings read from the configuration properties.
final class ConfigRecord {
    final Long timeoutMillis;
    final Long flushIntervalMillis;

    ConfigRecord(Long timeoutMillis, Long flushIntervalMillis) {
        this.timeoutMillis = timeoutMillis;
        this.flushIntervalMillis = flushIntervalMillis;
    }
}
