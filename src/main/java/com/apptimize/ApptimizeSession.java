/*
 * Immutable pair kept for one setup call; the constructor accepts either field as null.
 */
package com.apptimize;

// A setup call's options and the failure to report if the configuration does not arrive in time.
final class ApptimizeSession {
    final ApptimizeOptions options;
    final Throwable reason;

    ApptimizeSession(ApptimizeOptions options, Throwable reason) {
        this.options = options;
        this.reason = reason;
    }
}
