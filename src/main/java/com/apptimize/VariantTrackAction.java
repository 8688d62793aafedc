/*
 * Looks up the active core when run and adds the task's variant id as a participant in its store;
 * with no active core the run does nothing.
 */
package com.apptimize;

// Puts this device in the variant the editor's preview chose.
class VariantTrackAction extends BaseRunnable {
    final VariantTrackTask task;

    VariantTrackAction(VariantTrackTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        ApptimizeCore core = Apptimize.activeCore;
        if (core != null) {
            core.getStore().addParticipant(task.variantId);
        }
    }
}
