/*
 * Defers the node's onStop until this task runs; the tracker passed in is only stored.
 */
package com.apptimize;

class AdapterNodeStopTask extends BaseRunnable {
    final AdapterViewTracker outer;
    final AdapterViewNode adapterViewNode;
    AdapterNodeStopTask(AdapterViewTracker outer, AdapterViewNode adapterViewNode) {
        this.outer = outer;
        this.adapterViewNode = adapterViewNode;
    }
    @Override
    public void run() {
        adapterViewNode.onStop();
    }

}
