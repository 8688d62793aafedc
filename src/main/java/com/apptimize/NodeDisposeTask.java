package com.apptimize;

class NodeDisposeTask extends BaseRunnable {
    final NodeStopHandler outer;
    final BindingNode node;
    NodeDisposeTask(NodeStopHandler outer, BindingNode node) {
        this.outer = outer;
        this.node = node;
    }
    @Override
    public void run() {
        node.onStop();
    }
}
