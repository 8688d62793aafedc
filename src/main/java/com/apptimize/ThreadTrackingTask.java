package com.apptimize;

class ThreadTrackingTask extends BaseRunnable {
    final ThreadTrackingWrapper outer;
    ThreadTrackingTask(ThreadTrackingWrapper outer) {
        this.outer = outer;
    }
    @Override
    public void run() {
        synchronized (this) {
            final Thread previousMainThreadOwner = outer.owner.runningThread;
            outer.owner.runningThread = Thread.currentThread();
            try {
                if (ActivityListenerHolder.taskListener != null) {
                    ActivityListenerHolder.taskListener.beforeRun(outer.runnable);
                }
                outer.runnable.run();
            } finally {
                if (ActivityListenerHolder.taskListener != null) {
                    ActivityListenerHolder.taskListener.afterRun();
                }
                outer.owner.runningThread = previousMainThreadOwner;
            }
        }
    }

}
