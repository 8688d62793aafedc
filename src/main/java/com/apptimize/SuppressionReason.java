/*
 * Wraps a reason text; toString returns it unchanged, so it can be logged or reported as is.
 */
package com.apptimize;

/**
 * Why hooking was suppressed on this device, reported with HOOKS_SUPPRESSED.
 */
class SuppressionReason {
    final String reason;

    SuppressionReason(String reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        return reason;
    }
}
