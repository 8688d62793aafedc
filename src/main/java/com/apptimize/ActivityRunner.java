package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Tracks the current activity and runs callbacks on it. Callbacks that arrive while no activity
 * is available are held by the tracker until one is resumed.
 */
public class ActivityRunner {
    static final String TAG = ActivityRunner.class.getSimpleName();

    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * Serial queue running on the main thread.
     */
    private final SerialExecutor queue = new SerialExecutor(LibraryThreads.executor);

    /**
     * Keeps track of the current activity and of pending callbacks.
     */
    final ActivityTracker tracker = new ActivityTracker(this, null);

    /**
     * The thread currently running guarded work, or null.
     */
    Thread runningThread = null;

    /**
     * True while guarded work or an activity dispatch is running.
     */
    private boolean running = false;

    /**
     * The activity currently being dispatched to.
     */
    private Activity activity = null;

    /**
     * Called when {@code activity} is active.
     *
     * @param activity current active activity
     */
    public void onActivityResumed(final Activity activity) {
        tracker.resume(activity);
        runOnActivity();
    }

    /**
     * Called when {@code activity} is no longer in use
     *
     * @param activity the activity that became inactive
     */
    public void onActivityPaused(final Activity activity) {
        tracker.pause(activity);
    }

    /**
     * Runs {@code task} right away when on the main thread, otherwise posts it to the view.
     *
     * @param defaultView the view to post to
     * @param task        the task to be executed
     */
    public void runOnMainThread(final View defaultView, final BaseRunnable task) {
        if (AppUtils.isMainThread()) {
            runGuarded(task);
            if (ComponentTree.flag == 0) {
                return;
            }
        }
        defaultView.post(wrapTask(task));
    }

    private BaseRunnable wrapTask(BaseRunnable task) {
        return new ViewTask(this, task);
    }

    public synchronized void runGuarded(BaseRunnable task) {
        // Mark this thread as the running thread while the task runs.
        final Thread prevThread = runningThread;
        runningThread = Thread.currentThread();

        final boolean prevRunning = running;
        running = true;
        try {
            Dispatcher.run(TAG, task);
        } finally {
            runningThread = prevThread;
            running = prevRunning;
        }
    }

    public void scheduleTask(BaseRunnable task) {
        enqueue(new RunnableDelegateTask(this, task));
    }

    /**
     * Dispatches {@code task} wrapped in an {@link ActivityTask}.
     *
     * @param task the task to execute
     */
    public void runWhenActive(final BaseRunnable task) {
        dispatch(new ActivityTask(this, task));
    }

    public void enqueue(BaseRunnable task) {
        queue.execute(task);
    }

    /**
     * Runs {@code task} right away when called during a dispatch on the running thread.
     * Otherwise the task is handed to the tracker and run on the current activity.
     *
     * @param task the task to run when there is an activity
     */
    public void dispatch(ActivityCallback task) {
        if (running && runningThread == Thread.currentThread()) {
            try {
                if (TraceLog.listener != null) {
                    TraceLog.listener.begin(task);
                }
                task.run(tracker.getActivity());
            } finally {
                if (TraceLog.listener != null) {
                    TraceLog.listener.end();
                }
            }
            if (ComponentTree.flag == 0) {
                return;
            }
        }
        tracker.add(task);
        runOnActivity();
    }

    /**
     * Runs pending callbacks on the UI thread of the current activity, if there is one.
     */
    private void runOnActivity() {
        final Activity activity = tracker.getActivity();

        if (activity == null) {
            ApptimizeLog.logWarning(TAG, STRINGS[2]);
            return;
        }

        activity.runOnUiThread(new ActivityWaitTask(this, activity));
    }

    /**
     * Dispatches pending tasks when an Activity is resumed.
     *
     * @param activity the currently active {@link Activity}.
     */
    synchronized void resumeActivity(final Activity activity) {
        final int flag = ComponentTree.flag;
        // Only dispatch to the activity that is currently tracked.
        if (tracker.getActivity() != activity) {
            ApptimizeLog.logDebug(TAG, STRINGS[3]);
            return;
        }

        final Thread prevThread = runningThread;
        runningThread = Thread.currentThread();

        final boolean prevRunning = running;
        running = true;
        final Activity prevActivity = this.activity;
        this.activity = activity;
        try {
            ActivityCallback task = tracker.poll(activity);
            do {
                if (task == null) return;
                Dispatcher.run(TAG, new ResumeTask(this, task, activity));
                task = tracker.poll(activity);
            } while (flag == 0);
        } finally {
            runningThread = prevThread;
            running = prevRunning;
            this.activity = prevActivity;
        }
    }

    /**
     * Tests that {@code tracker} currently holds the passed in {@code activity}.
     *
     * @param activity activity to check
     * @throws IllegalStateException if we are not running on {@code activity}
     */
    public void checkActivity(final Activity activity) {
        if (tracker.getActivity() != activity) {
            ApptimizeLog.logForcedError(TAG, STRINGS[0]);
            throw new IllegalStateException(STRINGS[1]);
        }
    }

    /**
     * Tests that the current thread is running within a dispatch.
     *
     * @throws IllegalStateException if no dispatch is running
     */
    public void checkRunning() {
        checkRunningThread();

        if (!running) {
            ApptimizeLog.logForcedError(TAG, STRINGS[4]);
            throw new IllegalStateException(STRINGS[5]);
        }
    }

    /**
     * Tests that the current thread is the {@link #runningThread}. Does nothing unless the
     * debug thread checks are enabled.
     *
     * @throws IllegalStateException if we are not running on {@link #runningThread}.
     */
    public void checkRunningThread() {
        if (!DebugFlags.checkThreads) return;
        if (runningThread != Thread.currentThread()) {
            ApptimizeLog.logForcedError(TAG, STRINGS[7]);
            throw new IllegalStateException(STRINGS[6]);
        }
    }

    /**
     * Decodes a string stored in this class.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 102;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 60;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
