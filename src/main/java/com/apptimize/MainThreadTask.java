/*
 * Wraps a BaseRunnable so that it can be posted as a plain Runnable, handing it to Dispatcher.run
 * with this class's name as the log tag.
 */
package com.apptimize;

// Runs a task on the main thread, logging rather than throwing a failure.
final class MainThreadTask implements Runnable {
    private static final String TAG = MainThreadTask.class.getSimpleName();
    final BaseRunnable runnable;

    MainThreadTask(BaseRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        Dispatcher.run(TAG, runnable);
    }
}
