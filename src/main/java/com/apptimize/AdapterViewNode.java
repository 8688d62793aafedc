package com.apptimize;

// An adapter item node that AdapterNodeDisposeTask and AdapterNodeDisposeTask2 stop; nothing in the
// program reports adapter items to them.
abstract class AdapterViewNode {
    abstract void onStop();
}
