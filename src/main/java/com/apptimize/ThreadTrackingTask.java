/*
 * Runs the wrapped runnable while recording the current thread as the owner's running thread, and
 * notifies the trace listener before and after. The finally block restores the previous thread
 * even if the runnable throws, so nested runs unwind to the right value.
 */
package com.apptimize;

class ThreadTrackingTask extends BaseRunnable {
    final ThreadTrackingWrapper outer;
    ThreadTrackingTask(ThreadTrackingWrapper outer) {
        this.outer = outer;
    }
    @Override
    public void run() {
        // Locks on this task instance, so concurrent run calls on the same task are serialized.
        synchronized (this) {
            final Thread previousMainThreadOwner = outer.owner.runningThread;
            outer.owner.runningThread = Thread.currentThread();
            try {
                if (TraceLog.taskListener != null) {
                    TraceLog.taskListener.beforeRun(outer.runnable);
                }
                outer.runnable.run();
            } finally {
                if (TraceLog.taskListener != null) {
                    TraceLog.taskListener.afterRun();
                }
                outer.owner.runningThread = previousMainThreadOwner;
            }
        }
    }

}
