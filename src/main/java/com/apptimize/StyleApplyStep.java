/*
 * Runs as the step of a StyleUpdateTask that reads the task's styles and styleVersion and the
 * ComponentTree reached through outer.outer, and writes them into that tree's scope.
 */
package com.apptimize;

// Takes a change list into the tree's scope, unless the scope changed since the list was given,
// and brings every binder up to date.
class StyleApplyStep extends BaseRunnable {
    final StyleUpdateTask outer;

    StyleApplyStep(StyleUpdateTask outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        ComponentTree tree = outer.outer;
        // If the scope's id no longer equals the version recorded with the styles, the styles are
        // skipped entirely and no binder is touched.
        if (!outer.styleVersion.equals(tree.scope.getId())) {
            return;
        }
        tree.scope.update(outer.styles);
        // Each binder then gets the updated scope, in the order getAllBinders returns them.
        for (ExperimentBinder binder : tree.getAllBinders()) {
            binder.updateScope(tree.scope);
        }
    }
}
