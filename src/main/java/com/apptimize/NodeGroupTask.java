package com.apptimize;

class NodeGroupTask extends BaseRunnable {
    final NodeStartHandler outer;
    final BindingNode node;
    NodeGroupTask(NodeStartHandler outer, BindingNode node) {
        this.outer = outer;
        this.node = node;
    }
    @Override
    public void run() {
        node.onStart();
    }
}
