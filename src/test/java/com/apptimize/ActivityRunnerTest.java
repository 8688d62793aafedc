/*
 * Robolectric tests of ActivityRunner: work queued with runWhenActive runs once on the main
 * looper, and only while an activity is resumed; runGuarded and the check methods throw or pass
 * according to the dispatch state. Probe records a thread only after checkRunning passes, so its
 * list shows both that a task ran and that it ran inside a dispatch. Enqueuer queues work from a
 * second thread. Each step idles the main looper before asserting, because queued work runs only
 * then.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The activity runner. */
@RunWith(RobolectricTestRunner.class)
public class ActivityRunnerTest {

    // Notes its thread once the dispatch check passes; fails when told to.
    static class Probe extends BaseRunnable {
        final ActivityRunner runner;
        final List<Thread> threads = new ArrayList<>();
        boolean fail;

        Probe(ActivityRunner runner) {
            this.runner = runner;
        }

        @Override
        public void run() {
            // If checkRunning throws, the thread is never recorded, so an empty list means the
            // task did not run inside a dispatch.
            runner.checkRunning();
            threads.add(Thread.currentThread());
            if (fail) {
                throw new IllegalArgumentException("task failure");
            }
        }
    }

    // Queues a task from its own thread.
    static class Enqueuer extends Thread {
        final ActivityRunner runner;
        final BaseRunnable task;

        Enqueuer(ActivityRunner runner, BaseRunnable task) {
            this.runner = runner;
            this.task = task;
        }

        @Override
        public void run() {
            runner.runWhenActive(task);
        }
    }

    // Whether the runner refuses: its activity check, or without an activity its dispatch check.
    private static boolean refused(ActivityRunner runner, Activity activity) {
        // Only IllegalStateException counts as a refusal; any other exception fails the test.
        try {
            if (activity == null) {
                runner.checkRunning();
            } else {
                runner.checkActivity(activity);
            }
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    @After
    public void resetFlags() {
        // checkThreads is a static flag, so it is turned off again to keep it from leaking into
        // other tests.
        DebugFlags.checkThreads = false;
    }

    @Test
    public void runWhenActiveWaitsForAResumedActivityThenRunsOnItsUiThread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityRunner runner = new ActivityRunner();
        Probe early = new Probe(runner);
        runner.runWhenActive(early);
        // No activity has been resumed yet, so idling the looper leaves the task queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(early.threads.isEmpty());

        runner.onActivityResumed(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, early.threads.size());
        assertSame(Looper.getMainLooper().getThread(), early.threads.get(0));

        // queued from another thread while the activity is up: it runs on the UI thread
        Probe late = new Probe(runner);
        Thread worker = new Enqueuer(runner, late);
        worker.start();
        worker.join();
        // join guarantees that runWhenActive has returned, yet nothing has run: the task waits for
        // the main looper.
        assertTrue(late.threads.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, late.threads.size());
        assertSame(Looper.getMainLooper().getThread(), late.threads.get(0));

        // after a pause, work waits for the next resume; each task runs once
        runner.onActivityPaused(activity);
        Probe paused = new Probe(runner);
        runner.runWhenActive(paused);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(paused.threads.isEmpty());
        runner.onActivityResumed(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, paused.threads.size());
        // early still has one entry, so the second resume did not replay work that had already
        // run.
        assertEquals(1, early.threads.size());
    }

    @Test
    public void runGuardedAndChecksTakeTheirErrorPaths() {
        ActivityRunner runner = new ActivityRunner();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();

        // outside a dispatch
        assertTrue(refused(runner, null));
        // Before any resume, checkActivity refuses even a real activity.
        assertTrue(refused(runner, activity));
        runner.onActivityResumed(activity);
        assertFalse(refused(runner, activity));
        // After the resume only that activity passes, and another one is refused.
        assertTrue(refused(runner, other));

        // a failing task is logged, not thrown, and the runner leaves its dispatch state
        Probe failing = new Probe(runner);
        failing.fail = true;
        runner.runGuarded(failing);
        // One entry shows that checkRunning passed inside runGuarded, and reaching this line shows
        // that the task's exception did not escape.
        assertEquals(1, failing.threads.size());
        assertTrue(refused(runner, null));

        // thread checks, when on: only the thread running guarded work passes
        DebugFlags.checkThreads = true;
        Probe guarded = new Probe(runner);
        runner.runGuarded(guarded);
        // The recorded entry shows that the thread running the guarded task itself passes the
        // stricter check.
        assertEquals(1, guarded.threads.size());
    }
}
