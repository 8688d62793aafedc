/*
 * Holds only the tree, and each callback reads the tree's fields when it fires, so it reaches
 * whatever tracker and node map the tree has at that moment.
 */
package com.apptimize;

import android.app.Activity;

// Feeds activity lifecycle events to the tree: resume and pause to the runner and the binders,
// start and stop to the lifecycle tracker, destroy to the activity's root node.
class LifecycleCallback extends BaseActivityListener {
    final ComponentTree tree;

    /**
     * The second argument is not kept.
     */
    LifecycleCallback(ComponentTree tree, Object unused) {
        this.tree = tree;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        tree.tracker.onStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        tree.handleResume(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        tree.handlePause(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        tree.tracker.onStopped(activity);
    }

    // the destroy rules of the activity's root node fire
    @Override
    public void onActivityDestroyed(Activity activity) {
        // An activity that has no binder in the tree, e.g. one that was never bound, has no root
        // node, so nothing fires for it.
        ExperimentBinder binder = tree.activityNodes.getBinder(activity);
        if (binder != null) {
            binder.node.onDestroy();
        }
    }
}
