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
        if (tree.isActivityEnabled(activity)) {
            tree.scope.update(new ImageChange(popup, root).snapshot());

            popup.apply(new ImageChange(popup, root), root);
            if (ComponentTree.flag == 0) {
                return;
            }
        }

        tree.scope.update(popup.snapshot(activity));

        popup.apply((ImageChange)null, root);
    }
}
