/*
 * Holds the library's shared executors as static fields created when the class loads: main-thread
 * work is posted through a Handler, background tasks go to a cached pool, and timed tasks go to a
 * single scheduler thread. Every pool thread comes from DaemonFactory, so none of them keeps the
 * process alive.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

// The threads the library runs on: the app's main thread, a pool for background work and a timer.
final class LibraryThreads {
    // Key under which work is posted to the main thread.
    static final Object DEFAULT = new Object();

    // Runs tasks on the app's main thread, in order.
    static final ExecutorService executor = new LooperExecutor();
    /**
     * A cached pool starts a thread for each concurrent task and reuses idle ones, so background
     * tasks do not wait behind each other.
     */
    static final ExecutorService backgroundExecutor = Executors.newCachedThreadPool(daemon("background"));
    /**
     * One thread runs every scheduled task, so a slow task delays the ones that fall due after it.
     */
    static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(daemon("scheduler"));

    static ThreadFactory daemon(String name) {
        return new DaemonFactory(name);
    }

    // The main thread as an executor; it never shuts down.
    static final class LooperExecutor extends AbstractExecutorService {
        /**
         * Bound to the main Looper when it is built, so posted tasks run on the main thread
         * whichever thread calls execute.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable task) {
            // post returns at once, and the task runs later in the main queue's order; it never
            // runs inline, even when the caller is already on the main thread.
            handler.post(task);
        }

        /**
         * Shutdown is ignored and the status queries always report running, so a caller that shuts
         * this down still holds a working executor.
         */
        @Override
        public void shutdown() {
        }

        @Override
        public List<Runnable> shutdownNow() {
            return Collections.emptyList();
        }

        @Override
        public boolean isShutdown() {
            return false;
        }

        @Override
        public boolean isTerminated() {
            return false;
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) {
            return false;
        }
    }

    // Makes the named daemon threads of the library.
    static final class DaemonFactory implements ThreadFactory {
        final String name;

        DaemonFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            // Every thread from one factory gets the same name, e.g. LibraryThreads-background.
            Thread thread = new Thread(runnable, LibraryThreads.class.getSimpleName() + "-" + name);
            thread.setDaemon(true);
            return thread;
        }
    }
}
