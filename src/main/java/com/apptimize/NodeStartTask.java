/*
 * Queued by NodeStartHandler; when run, it calls onStart on its one binding node.
 */
package com.apptimize;

class NodeStartTask extends BaseRunnable {
    final NodeStartHandler outer;
    final BindingNode node;
    NodeStartTask(NodeStartHandler outer, BindingNode node) {
        this.outer = outer;
        this.node = node;
    }
    @Override
    public void run() {
        node.onStart();
    }
}
