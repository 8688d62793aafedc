/*
 * Adapts ViewHookListener callbacks to the ComponentTree. A created item is scheduled for binding
 * at its position; the item itself is the view when it is one, and otherwise its container is. Any
 * view change flushes the tree's bridge.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

// Hooks report items that containers create: each is bound as an object at its position.
class HookEventListener implements ViewHookListener {
    final ComponentTree tree;

    HookEventListener(ComponentTree tree, Object unused) {
        this.tree = tree;
    }

    @Override
    public void onItemCreated(Object item, ViewGroup container, int position) {
        tree.scheduleBind(item, item instanceof View ? (View) item : container, position);
    }

    @Override
    public void onViewChanged(View view) {
        tree.flushBridge();
    }
}
