package com.apptimize;

// The fragment tracker whose tree FragmentNodeTask rebinds on: nothing in the program reports
// fragment events to it, so it only holds the tree.
class FragmentTracker {
    final ComponentTree owner;

    FragmentTracker(ComponentTree owner) {
        this.owner = owner;
    }
}
