/*
 * Updates a ComponentTree's state and applies a change for one activity. When the tree is attached
 * to that activity, it stores and applies a change built from the popup and the root view;
 * otherwise it stores a plain snapshot and applies null to the root.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Callback that updates the popup state for the given activity.
 */
class PopupCallback extends ActivityCallback {
    final ComponentTree tree;
    final PopupView popup;
    final View root;

    PopupCallback(ComponentTree tree, PopupView popup, View root) {
        this.tree = tree;
        this.popup = popup;
        this.root = root;
    }

    @Override
    public void run(Activity activity) {
        if (tree.isAttached(activity)) {
            tree.state.update(tree.buildChange(activity, popup, root).snapshot());

            tree.apply(tree.buildChange(activity, popup, root), root);
            // When ComponentTree.flag is zero, the attached path ends here; otherwise the detached
            // steps below run as well.
            if (ComponentTree.flag == 0) {
                return;
            }
        }

        tree.state.update(tree.buildSnapshot(activity, popup));

        tree.apply(null, root);
    }
}
