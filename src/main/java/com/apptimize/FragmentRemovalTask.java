/*
 * Removes the fragment's binder from the tree's fragment map and passes it a new empty set to
 * collect into, then flushes the bridge.
 */
package com.apptimize;

import java.util.HashSet;

// Drops a removed fragment's binder; the changes on its views are reverted.
class FragmentRemovalTask extends BaseRunnable {
    final ComponentTree outer;
    final FragmentHolder fragment;

    FragmentRemovalTask(ComponentTree outer, FragmentHolder fragment) {
        this.outer = outer;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        ExperimentBinder binder = outer.fragmentNodes.remove(fragment);
        if (binder != null) {
            binder.collectNodesRecursive(true, new HashSet<BindingTreeNode>());
        }
        // Runs even when no binder was found.
        outer.flushBridge();
    }
}
