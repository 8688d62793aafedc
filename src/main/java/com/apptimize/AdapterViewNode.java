package com.apptimize;

import java.util.HashSet;

// An adapter item bound as an object; stopping it drops its binder and reverts its changes.
class AdapterViewNode {
    final ComponentTree tree;
    final Object item;

    AdapterViewNode(ComponentTree tree, Object item) {
        this.tree = tree;
        this.item = item;
    }

    void onStop() {
        ExperimentBinder binder = tree.objectNodes.remove(item);
        if (binder != null) {
            binder.collectNodesRecursive(true, new HashSet<ProcessEventSink>());
        }
    }
}
