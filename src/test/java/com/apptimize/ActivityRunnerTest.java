package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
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

/** Area 5 (J26): the activity runner. */
@RunWith(RobolectricTestRunner.class)
public class ActivityRunnerTest {

    // Notes the thread it ran on and whether it ran inside a dispatch of the runner.
    static class Probe extends BaseRunnable {
        final ActivityRunner runner;
        final List<Thread> threads = new ArrayList<>();
        boolean inDispatch;

        Probe(ActivityRunner runner) {
            this.runner = runner;
        }

        @Override
        public void run() {
            threads.add(Thread.currentThread());
            runner.checkRunning();
            inDispatch = true;
        }
    }

    @After
    public void resetFlags() {
        DebugFlags.checkThreads = false;
    }

    @Test
    public void runWhenActiveWaitsForAResumedActivityThenRunsOnItsUiThread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ActivityRunner runner = new ActivityRunner();
        Probe early = new Probe(runner);
        runner.runWhenActive(early);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(early.threads.isEmpty());

        runner.onActivityResumed(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, early.threads.size());
        assertSame(Looper.getMainLooper().getThread(), early.threads.get(0));
        assertTrue(early.inDispatch);

        // queued from another thread while the activity is up: it still runs on the UI thread
        final Probe late = new Probe(runner);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                runner.runWhenActive(late);
            }
        });
        worker.start();
        worker.join();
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
        assertEquals(1, early.threads.size());
    }

    @Test
    public void runGuardedAndChecksTakeTheirErrorPaths() {
        final ActivityRunner runner = new ActivityRunner();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();

        // outside a dispatch
        assertThrows(IllegalStateException.class, () -> runner.checkRunning());
        assertThrows(IllegalStateException.class, () -> runner.checkActivity(activity));
        runner.onActivityResumed(activity);
        runner.checkActivity(activity);
        assertThrows(IllegalStateException.class, () -> runner.checkActivity(other));

        // a failing task is logged, not thrown, and the runner leaves its dispatch state
        final boolean[] reached = new boolean[1];
        runner.runGuarded(new BaseRunnable() {
            @Override
            public void run() {
                runner.checkRunning();
                reached[0] = true;
                throw new IllegalArgumentException("task failure");
            }
        });
        assertTrue(reached[0]);
        assertThrows(IllegalStateException.class, () -> runner.checkRunning());

        // thread checks, when on: only the thread running guarded work passes
        DebugFlags.checkThreads = true;
        assertThrows(IllegalStateException.class, () -> runner.checkRunningThread());
        final boolean[] passed = new boolean[1];
        runner.runGuarded(new BaseRunnable() {
            @Override
            public void run() {
                runner.checkRunningThread();
                passed[0] = true;
            }
        });
        assertTrue(passed[0]);
        assertFalse(runner.runningThread == Thread.currentThread());
    }
}
