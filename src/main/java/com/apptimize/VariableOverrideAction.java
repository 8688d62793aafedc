/*
 * Reads the variable and value from its task when run, not when built, and sets that value as the
 * variable's override.
 */
package com.apptimize;

// Gives a dynamic variable the value the editor's preview chose for it.
class VariableOverrideAction extends BaseRunnable {
    final VariableOverrideTask task;

    VariableOverrideAction(VariableOverrideTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.variable.setOverride(task.value);
    }
}
