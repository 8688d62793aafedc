/*
 * Reads the active core when it runs, suspending the core's message dispatcher when task.mode is
 * false and resuming it when task.mode is true.
 */
package com.apptimize;

// Opens the editor connection in developer mode and closes it otherwise.
final class ModeChangeAction extends BaseRunnable {
    final ModeChangeTask task;

    ModeChangeAction(ModeChangeTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        ApptimizeCore core = Apptimize.activeCore;
        // If no core or no dispatcher exists yet, the action does nothing.
        if (core != null && core.getMessageDispatcher() != null) {
            core.getMessageDispatcher().setSuspended(!task.mode);
        }
    }
}
