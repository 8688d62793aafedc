/*
 * Subclasses decide what onStop does; it takes no arguments and returns nothing.
 */
package com.apptimize;

// An adapter item node that AdapterNodeStopTask stops; nothing in the
// program reports adapter items to them.
abstract class AdapterViewNode {
    abstract void onStop();
}
