package com.apptimize;

class AdapterNodeDisposeTask2 extends BaseRunnable {
    final AdapterViewNode adapterViewNode;
    final AdapterViewTracker outer;
    AdapterNodeDisposeTask2(AdapterViewTracker outer, AdapterViewNode adapterViewNode) {
        this.outer = outer;
        this.adapterViewNode = adapterViewNode;
    }
    @Override
    public void run() {
        adapterViewNode.onStop();
    }

}
