/*
 * Pushes the component tree's current scope into each binder the tree reports through updateScope,
 * which derives a per-binder scope and resyncs that binder's node.
 */
package com.apptimize;

import java.util.Iterator;

class NodeApplyTask extends BaseRunnable {
    final ApplyConfigTask outer;
    NodeApplyTask(ApplyConfigTask outer) {
        this.outer = outer;
    }
    @Override
    public void run() {
        // Read once; when it is nonzero, only the first binder is updated.
        int flag = ComponentTree.breakFlag;
        for (Iterator<ExperimentBinder> iterator = outer.outer.getAllBinders().iterator(); iterator.hasNext();) {
            ExperimentBinder binder = iterator.next();
            binder.updateScope(outer.outer.scope);
            if (flag != 0) {
                break;
            }
        }
    }
}
