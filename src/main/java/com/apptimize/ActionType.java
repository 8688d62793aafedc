/*
 * getType of each ActionSpec subclass returns one of these four constants.
 */
package com.apptimize;

// The kinds of action a response holds.
enum ActionType {
    BUCKET,
    EXPERIMENT,
    FEATURE,
    CONFIG
}
