/*
 * Wraps a task so that its run goes through the given ActivityRunner's runGuarded rather than
 * calling the task directly.
 */
package com.apptimize;

// Runs a task guarded by the runner, when posted to a view.
class ViewTask extends BaseRunnable {
    final ActivityRunner outer;
    final BaseRunnable task;

    ViewTask(ActivityRunner outer, BaseRunnable task) {
        this.outer = outer;
        this.task = task;
    }

    @Override
    public void run() {
        outer.runGuarded(task);
    }
}
