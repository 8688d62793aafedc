/*
 * Implementations build a binder's root BindingNode from a view, its provider and an index, and
 * they name their runner.
 */
package com.apptimize;

import android.view.View;

// Makes the root node of a binder.
interface NodeFactory {
    BindingNode createNode(View view, BindingTreeNode provider, Integer index);

    // The runner whose dispatch a binder must be created in.
    ActivityRunner getEnvironment();
}
