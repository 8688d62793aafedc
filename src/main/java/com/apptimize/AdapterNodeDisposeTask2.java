package com.apptimize;

class AdapterNodeDisposeTask2 extends BaseRunnable {
    final AdapterViewNode adapterViewNode;
    final AdapterViewMonitor outer;
    AdapterNodeDisposeTask2(AdapterViewMonitor outer, AdapterViewNode adapterViewNode) {
        this.outer = outer;
        this.adapterViewNode = adapterViewNode;
    }
    @Override
    public void run() {
        adapterViewNode.onStop();
    }

}
