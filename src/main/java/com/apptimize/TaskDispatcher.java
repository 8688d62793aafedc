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
        try {
            task.run();
        } catch (RuntimeException e) {
            ApptimizeLog.logForcedErrorWithThrowable(TAG, task.getClass().getSimpleName(), e);
        }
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
    static void post(final Runnable task) {
        handler().post(new Runnable() {
            @Override
            public void run() {
                dispatchNow(task);
            }
        });
    }

    // Runs the task on the main thread and returns when it is done.
    static void runAndWait(final Runnable task) {
        if (isMainThread()) {
            dispatchNow(task);
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    dispatchNow(task);
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
