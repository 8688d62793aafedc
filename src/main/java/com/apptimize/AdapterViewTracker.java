package com.apptimize;

// The adapter-item tracker that AdapterNodeStopTask names as its
// outer object: nothing in the program reports recycled or cleared items to it.
class AdapterViewTracker {
}
