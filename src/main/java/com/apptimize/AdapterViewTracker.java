package com.apptimize;

// The adapter-item tracker that AdapterNodeDisposeTask and AdapterNodeDisposeTask2 name as their
// outer object: nothing in the program reports recycled or cleared items to it.
class AdapterViewTracker {
}
