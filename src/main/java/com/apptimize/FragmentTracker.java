/*
 * Holds only the component tree it belongs to.
 */
package com.apptimize;

// The fragment tracker whose tree FragmentNodeTask rebinds on: nothing in the program creates one or
// reports fragment events to it.
class FragmentTracker {
    ComponentTree owner;
}
