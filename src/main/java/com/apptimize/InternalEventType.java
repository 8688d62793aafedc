/*
 * Declaration order fixes each constant's ordinal, so reordering changes ordinal() and anything
 * built from it.
 */
package com.apptimize;

// Kinds of internal events that the library reports about itself.
enum InternalEventType {
    ENGINE_ERROR,
    NOT_SERVICE_PROCESS,
    LOCK_FAILED,
    SIGNING_CERTIFICATE,
    CHECKSUM_MISMATCH,
    ERROR,
    HOOKS_SUPPRESSED,
    DEPENDENCY_MISSING,
    VARIABLE_SYNC
}
