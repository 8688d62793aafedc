/*
 * Holds a boolean mode and, on run, passes a ModeChangeAction to TaskDispatcher.dispatchNow.
 */
package com.apptimize;

final class ModeChangeTask extends BaseRunnable {
    final boolean mode;

    ModeChangeTask(boolean mode) {
        this.mode = mode;
    }

    @Override
    public void run() {
        TaskDispatcher.dispatchNow(new ModeChangeAction(this));
    }
}
