package com.apptimize;

// Stops the nodes of adapter items that their container recycled or let go.
class AdapterViewTracker {
    final ComponentTree tree;

    AdapterViewTracker(ComponentTree tree) {
        this.tree = tree;
    }

    void onItemRecycled(Object item) {
        tree.activityRunner.runWhenActive(new AdapterNodeDisposeTask(this, new AdapterViewNode(tree, item)));
    }

    void onItemsCleared() {
        for (Object item : tree.objectNodes.getKeys()) {
            tree.activityRunner.runWhenActive(new AdapterNodeDisposeTask2(this, new AdapterViewNode(tree, item)));
        }
    }
}
