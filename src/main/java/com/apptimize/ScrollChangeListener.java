/*
 * On every scroll in the observed view tree, flushes the component tree's bridge so the editor
 * sees where views moved.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

// Scrolling moves views on screen: the editor is told.
class ScrollChangeListener implements ViewTreeObserver.OnScrollChangedListener {
    final ComponentTree tree;

    ScrollChangeListener(ComponentTree tree) {
        this.tree = tree;
    }

    @Override
    public void onScrollChanged() {
        tree.flushBridge();
    }
}
