/*
 * Holds the setupAgain flag and, on run, queues a SetupSequenceTask on the task dispatcher, which
 * reads that flag.
 */
package com.apptimize;

final class SetupTask extends BaseRunnable {
    final boolean setupAgain;

    SetupTask(boolean setupAgain) {
        this.setupAgain = setupAgain;
    }

    @Override
    public void run() {
        TaskDispatcher.dispatch(new SetupSequenceTask(this));
    }
}
