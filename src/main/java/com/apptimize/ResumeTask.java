/*
 * The constructor used either sets tree or leaves it null, and run branches on that. In the runner
 * form the callback runs between TraceLog begin and end, and end runs even if the callback throws.
 * In the tree form it acts only on an enabled current activity, setting up its binder, targets and
 * attributes, then attaching or refreshing the root view.
 */
package com.apptimize;

import android.app.Activity;

// Either runs one waiting callback on the resumed activity (the runner's form), or binds the
// resumed activity's views and attributes (the tree's form).
class ResumeTask extends BaseRunnable {
    final ActivityRunner runner;
    final ActivityCallback callback;
    final Activity activity;
    final ComponentTree tree;

    ResumeTask(ActivityRunner runner, ActivityCallback callback, Activity activity) {
        this.runner = runner;
        this.callback = callback;
        this.activity = activity;
        this.tree = null;
    }

    ResumeTask(ComponentTree tree) {
        this.runner = null;
        this.callback = null;
        this.activity = null;
        this.tree = tree;
    }

    @Override
    public void run() {
        if (tree == null) {
            try {
                if (TraceLog.listener != null) {
                    TraceLog.listener.begin(callback);
                }
                callback.run(activity);
            } finally {
                if (TraceLog.listener != null) {
                    TraceLog.listener.end();
                }
            }
            return;
        }
        // Takes the activity that is current when the task runs, not one captured at creation, so
        // a queued task acts on whichever activity is current then.
        Activity current = tree.activityRunner.tracker.getActivity();
        if (current == null || !tree.isActivityEnabled(current)) {
            return;
        }
        // the root view gets its listeners with the activity's first binder; later resumes bring it up to date
        boolean attached = tree.activityNodes.getBinder(current) != null;
        ExperimentBinder binder = tree.getActivityBinder(current);
        tree.getActivityTargets(current);
        tree.addActivityAttributes(current);
        if (attached) {
            binder.updateScope(tree.scope);
            tree.flushBridge();
        } else {
            tree.attachView(binder, ViewUtils.getRootView(current));
        }
    }
}
