/*
 * Queued by NodeStopHandler; when run, it calls onStop on its one binding node.
 */
package com.apptimize;

class NodeStopTask extends BaseRunnable {
    final NodeStopHandler outer;
    final BindingNode node;
    NodeStopTask(NodeStopHandler outer, BindingNode node) {
        this.outer = outer;
        this.node = node;
    }
    @Override
    public void run() {
        node.onStop();
    }
}
