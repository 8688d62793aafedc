/*
 * Serializes tasks over another executor. Each task is wrapped in a Step and queued, and it is
 * handed on only once the previous Step has finished. Both methods lock on this executor.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

// Runs the tasks given to it one at a time, in order, on the wrapped executor.
class SerialExecutor implements Executor {
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
    private final Executor executor;
    /**
     * The Step currently with the wrapped executor; null means idle, so execute starts the queue.
     */
    private Runnable active;

    SerialExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public synchronized void execute(Runnable task) {
        tasks.add(new Step(this, task));
        if (active == null) {
            scheduleNext();
        }
    }

    synchronized void scheduleNext() {
        active = tasks.poll();
        if (active != null) {
            executor.execute(active);
        }
    }

    // Runs one task, then hands the executor the next.
    static final class Step extends BaseRunnable {
        final SerialExecutor outer;
        final Runnable task;

        Step(SerialExecutor outer, Runnable task) {
            this.outer = outer;
            this.task = task;
        }

        @Override
        public void run() {
            try {
                task.run();
            } finally {
                // Runs in finally, so a task that throws still lets the next one start.
                outer.scheduleNext();
            }
        }
    }
}
