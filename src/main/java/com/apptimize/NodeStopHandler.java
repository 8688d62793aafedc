/*
 * Queues one NodeStopTask per binder through runWhenActive, either for a single activity's root
 * node or for every binder the tree holds.
 */
package com.apptimize;

import android.app.Activity;

// Rescans nodes on the runner: children that left their view are dropped and their changes reverted.
class NodeStopHandler {
    final ComponentTree tree;

    NodeStopHandler(ComponentTree tree) {
        this.tree = tree;
    }

    void stop(Activity activity) {
        ExperimentBinder binder = tree.activityNodes.getBinder(activity);
        if (binder != null) {
            tree.activityRunner.runWhenActive(new NodeStopTask(this, binder.node));
        }
    }

    void stopAll() {
        // Each binder's task is queued separately, and a tree with no binders queues nothing.
        for (ExperimentBinder binder : tree.getAllBinders()) {
            tree.activityRunner.runWhenActive(new NodeStopTask(this, binder.node));
        }
    }
}
