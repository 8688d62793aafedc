/*
 * A single-constant enum; REMOTE is its only value.
 */
package com.apptimize;

// Where a snapshot of the experiments is evaluated for: here, for the remote editor.
enum EvalMode {
    REMOTE
}
