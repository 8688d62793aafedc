/*
 * Looks up the activity's binder and queues onStart for its root node through the runner's
 * runWhenActive; an activity without a binder is skipped.
 */
package com.apptimize;

import android.app.Activity;

// Fires the start rules of an activity's nodes once it is current.
class NodeStartHandler {
    final ComponentTree tree;

    NodeStartHandler(ComponentTree tree) {
        this.tree = tree;
    }

    void start(Activity activity) {
        ExperimentBinder binder = tree.activityNodes.getBinder(activity);
        if (binder != null) {
            tree.activityRunner.runWhenActive(new NodeStartTask(this, binder.node));
        }
    }
}
