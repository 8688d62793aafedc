package com.apptimize;

final class SetupTask extends BaseRunnable {
    final boolean setupAgain;

    SetupTask(boolean again) {
        this.setupAgain = again;
    }

    @Override
    public void run() {
        TaskDispatcher.dispatch(new SetupSequenceTask(this));
    }
}
