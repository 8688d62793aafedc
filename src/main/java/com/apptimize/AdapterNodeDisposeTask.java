package com.apptimize;

class AdapterNodeDisposeTask extends BaseRunnable {
    final AdapterViewTracker outer;
    final AdapterViewNode adapterViewNode;
    AdapterNodeDisposeTask(AdapterViewTracker outer, AdapterViewNode adapterViewNode) {
        this.outer = outer;
        this.adapterViewNode = adapterViewNode;
    }
    @Override
    public void run() {
        adapterViewNode.onStop();
    }

}
