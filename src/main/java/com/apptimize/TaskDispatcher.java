/*
 * Every path compares the current looper with the main looper. Main-thread callers run the task
 * inline through Dispatcher.run. Other callers queue a GuardedTask on a new main-looper Handler,
 * and runAndWait passes that task a one-count latch and blocks until it finishes.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

// Runs the library's tasks on the app's main thread; a failing task is logged, never thrown to the app.
final class TaskDispatcher {
    private static final String TAG = TaskDispatcher.class.getSimpleName();

    static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private static Handler handler() {
        return new Handler(Looper.getMainLooper());
    }

    // Runs the task on the calling thread.
    static void dispatchNow(Runnable task) {
        Dispatcher.run(TAG, task);
    }

    // Runs the task at once on the main thread, or posts it there from another thread.
    static void dispatch(Runnable task) {
        if (isMainThread()) {
            dispatchNow(task);
        } else {
            post(task);
        }
    }

    // Posts the task to the main thread's queue.
    static void post(Runnable task) {
        handler().post(new GuardedTask(TAG, task, null));
    }

    // Runs the task on the main thread and returns when it is done.
    static void runAndWait(Runnable task) {
        // Running inline on the main thread keeps it from blocking on a task queued behind itself,
        // which would never run.
        if (isMainThread()) {
            dispatchNow(task);
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        handler().post(new GuardedTask(TAG, task, done));
        try {
            done.await();
        } catch (InterruptedException e) {
            // On interrupt the flag is restored and the method returns at once; the posted task
            // may still run later.
            Thread.currentThread().interrupt();
        }
    }
}
