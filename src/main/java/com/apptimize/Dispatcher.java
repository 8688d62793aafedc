/*
 * Runs tasks in three ways: inline, on per-key single-thread queues created on demand, or on a
 * shared background pool. Queued tasks are wrapped so that their failures are logged.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Runs background work: serially per key, or on the shared pool; failures are logged.
final class Dispatcher {
    private static final String TAG = Dispatcher.class.getSimpleName();
    private static final Map<Object, ExecutorService> queues = new HashMap<Object, ExecutorService>();

    // Runs the task now on the calling thread, logging a failure under the caller's tag.
    static void run(String tag, Runnable task) {
        // Only RuntimeException is caught; Errors still propagate to the caller.
        try {
            task.run();
        } catch (RuntimeException e) {
            ApptimizeLog.logForcedErrorWithThrowable(tag, task.getClass().getSimpleName(), e);
        }
    }

    // Queues the task on the serial queue of the key (an executor runs it directly).
    static void dispatch(Object key, Runnable task) {
        ExecutorService queue;
        if (key instanceof ExecutorService) {
            queue = (ExecutorService) key;
        } else {
            // The map is read and filled under its own lock, so two threads with the same key
            // never create two queues.
            synchronized (queues) {
                queue = queues.get(key);
                if (queue == null) {
                    // Each new key gets one daemon thread named after it, so tasks with that key
                    // run one at a time, in order.
                    queue = Executors.newSingleThreadExecutor(LibraryThreads.daemon(String.valueOf(key)));
                    queues.put(key, queue);
                }
            }
        }
        // String keys double as the log tag; other keys log under this class's tag.
        queue.execute(new GuardedTask(key instanceof String ? (String) key : TAG, task, null));
    }

    // Runs the task on the shared background pool.
    static void post(Runnable task) {
        LibraryThreads.backgroundExecutor.execute(new GuardedTask(TAG, task, null));
    }
}
