/*
 * Wraps a task so a waiting thread is always released.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

// Runs a task through Dispatcher.run, which logs its failure under the tag; then releases the waiter, if any.
class GuardedTask extends BaseRunnable {
    final String tag;
    final Runnable task;
    final CountDownLatch done;

    GuardedTask(String tag, Runnable task, CountDownLatch done) {
        this.tag = tag;
        this.task = task;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            Dispatcher.run(tag, task);
        } finally {
            // Counting down in finally releases the waiter even if Dispatcher.run throws. A null
            // latch means nobody waits.
            if (done != null) {
                done.countDown();
            }
        }
    }
}
