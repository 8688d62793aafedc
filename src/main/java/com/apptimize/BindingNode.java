/*
 * Adds two entry points to ViewBinding for the binder owning this root node, each mapped onto one
 * lifecycle step.
 */
package com.apptimize;

import android.view.View;

// The root view node of a binder.
class BindingNode extends ViewBinding {
    BindingNode(View view, BindingTreeNode provider, Integer index, BindingFactory factory) {
        super(view, provider, index, factory);
    }

    // Recomputes the state from the binder's scope and rebuilds the children.
    void sync() {
        // This is the same onResume step that a newly created view node takes in BindingFactory.
        onResume();
    }

    // A fragment or adapter item is bound when it is already on screen, so its start rules fire now.
    void syncFragment() {
        onStart();
    }
}
