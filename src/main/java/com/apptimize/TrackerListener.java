/*
 * Wraps one ComponentTree. On each activity start or stop it builds a fresh NodeStartHandler or
 * NodeStopHandler over that tree and passes it the activity.
 */
package com.apptimize;

import android.app.Activity;

// Starts and stops the nodes of an activity's binder with the activity.
class TrackerListener {
    final ComponentTree tree;

    TrackerListener(ComponentTree tree, Object unused) {
        this.tree = tree;
    }

    void onStarted(Activity activity) {
        new NodeStartHandler(tree).start(activity);
    }

    void onStopped(Activity activity) {
        new NodeStopHandler(tree).stop(activity);
    }
}
