/*
 * Each layout pass queues a stop task for every binder's root node through
 * NodeStopHandler.stopAll, so the rescan runs on the runner rather than inside the layout
 * callback.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

// A layout pass may have added or removed views: the nodes are rescanned.
class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ComponentTree tree;

    LayoutChangeListener(ComponentTree tree) {
        this.tree = tree;
    }

    @Override
    public void onGlobalLayout() {
        new NodeStopHandler(tree).stopAll();
    }
}
