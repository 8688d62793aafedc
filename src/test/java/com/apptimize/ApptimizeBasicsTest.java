/*
 * Robolectric tests of the static configuration helpers on ApptimizeCore, of Apptimize setup from
 * Properties, of activity callbacks fanned out by ApptimizeRuntime, and of ApptimizeLog's
 * filtering. The tests touch shared statics (the log level, Apptimize.activeCore and ShadowLog's
 * captured entries), so they clear the captured log before acting, and the after-method restores
 * the level and the core. RanOn and RecordingListener are small recorders that the lifecycle test
 * inspects.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Configuration properties, activity lifecycle and logging. */
@RunWith(RobolectricTestRunner.class)
public class ApptimizeBasicsTest {

    @After
    public void resetStatics() {
        // Tests change these statics, so restoring VERBOSE and dropping the core keeps one test's
        // setting out of the next.
        ApptimizeLog.setLogLevel(ApptimizeOptions.LogLevel.VERBOSE);
        Apptimize.activeCore = null;
    }

    // The property names are hidden strings (""), so the only key the code knows is "": every
    // real key is refused, and the getters all read the value under "".
    @Test
    public void propertiesAreValidatedAndReadWithTheirFloor() {
        Properties unknown = new Properties();
        unknown.setProperty("appKey", "abc");
        try {
            ApptimizeCore.validateProperties(unknown);
            // fail() throws AssertionError, which is an Error, so the catch of Exception does not
            // swallow it.
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof ConfigException);   // "appKey" is not one of the (hidden) names
        }

        Properties known = new Properties();
        known.setProperty("", " 1000 ");
        ApptimizeCore.validateProperties(known);
        // validateProperties rewrites the value in place: the padded " 1000 " comes back trimmed.
        assertEquals("1000", known.getProperty(""));
        assertEquals("1000", ApptimizeCore.getApiKey(known));
        // 1000 is below the 3000 floor, so both millisecond getters are raised to 3000; the later
        // 7000 passes unchanged.
        assertEquals(Long.valueOf(3000L), ApptimizeCore.getTimeoutMillis(known));
        assertEquals(Long.valueOf(3000L), ApptimizeCore.getFlushIntervalMillis(known));
        // Any value other than true reads as false for the boolean getters.
        assertFalse(ApptimizeCore.isEnabled(known));
        assertFalse(ApptimizeCore.isVerbose(known));

        known.setProperty("", "7000");
        assertEquals(Long.valueOf(7000L), ApptimizeCore.getTimeoutMillis(known));
        assertEquals(Long.valueOf(7000L), ApptimizeCore.getFlushIntervalMillis(known));

        known.setProperty("", "true");
        assertTrue(ApptimizeCore.isEnabled(known));
        assertTrue(ApptimizeCore.isVerbose(known));
        assertEquals(Boolean.TRUE, ApptimizeCore.getOptionalBoolean(known));
        assertTrue(ApptimizeCore.isDebuggable(known));
        try {
            ApptimizeCore.getTimeoutMillis(known);
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof ConfigException);   // "true" is no number
        }

        Properties empty = new Properties();
        // A missing value gives null from the plain and optional getters, while isDebuggable falls
        // back to false.
        assertNull(ApptimizeCore.getApiKey(empty));
        assertNull(ApptimizeCore.getTimeoutMillis(empty));
        assertNull(ApptimizeCore.getOptionalBoolean(empty));
        assertFalse(ApptimizeCore.isDebuggable(empty));
    }

    // Setup from properties checks them first: a real key is refused (ConfigException), so no core is made.
    @Test
    public void setupFromPropertiesRefusesUnknownKeys() {
        Apptimize.activeCore = null;
        Properties properties = new Properties();
        properties.setProperty("appKey", "abc");
        ShadowLog.clear();
        Apptimize.setup(RuntimeEnvironment.getApplication(), properties);
        // Idling the main looper lets any work that setup posted run before the core is checked.
        ShadowLooper.idleMainLooper();
        assertNull(Apptimize.activeCore);
        boolean refused = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Any log entry carrying a ConfigException counts; the order and message of entries
            // are not checked.
            refused |= item.throwable instanceof ConfigException;
        }
        assertTrue(refused);
    }

    // getInstance registers LifecycleDispatcher; an activity's callbacks reach every listener,
    // and through TrackerAdapter the activity runner learns the resumed activity.
    @Test
    public void activityCallbacksReachTheListeners() {
        Application app = RuntimeEnvironment.getApplication();
        ApptimizeRuntime runtime = ApptimizeRuntime.getInstance(app);
        final List<String> seen = new ArrayList<String>();
        runtime.addListener(new RecordingListener(seen, "a"));
        runtime.addListener(new RecordingListener(seen, "b"));
        ActivityRunner runner = new ActivityRunner();
        runtime.addListener(new TrackerAdapter(runner, null));

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // The entries alternate a then b for each callback, so every listener hears one event
        // before the next event is sent, in the order the listeners were added.
        assertEquals(java.util.Arrays.asList("a:created", "b:created", "a:started", "b:started",
                "a:resumed", "b:resumed"), seen);
        RanOn ranOn = new RanOn();
        runner.dispatch(ranOn);
        // The looper is idled in case dispatch posts the callback rather than running it at once.
        ShadowLooper.idleMainLooper();
        assertSame(controller.get(), ranOn.activity);

        seen.clear();
        controller.pause().stop().destroy();
        // No saved entry appears, because the controller is never asked to save instance state.
        assertEquals(java.util.Arrays.asList("a:paused", "b:paused", "a:stopped", "b:stopped",
                "a:destroyed", "b:destroyed"), seen);
        // Paused, the runner has no activity to run a callback on.
        ranOn = new RanOn();
        runner.dispatch(ranOn);
        ShadowLooper.idleMainLooper();
        assertNull(ranOn.activity);
    }

    // Without the debug switch, a message that is not forced is dropped; a forced one is logged when
    // its level reaches the set level.
    @Test
    public void onlyForcedMessagesAtTheLevelAreLogged() {
        ShadowLog.clear();
        ApptimizeLog.setLogLevel(ApptimizeOptions.LogLevel.WARNING);

        // At WARNING, the unforced error is dropped without the debug switch and the forced info
        // is below the level, so only the forced error is logged.
        ApptimizeLog.logError("T", "plain error");
        ApptimizeLog.logForcedInfo("T", "forced info");
        ApptimizeLog.logForcedError("T", "forced error");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        assertEquals(1, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        // endsWith allows for any prefix the logger adds to the message.
        assertTrue(logs.get(0).msg.endsWith("forced error"));

        ApptimizeLog.logForcedLocalWarning("T", "local warning");
        // The forced local warning meets WARNING, which brings the count to two.
        assertEquals(2, ShadowLog.getLogs().size());
    }

    /**
     * Records the activity that the runner hands to its callback; the field stays null if the
     * callback never runs.
     */
    private static final class RanOn extends ActivityCallback {
        Activity activity;

        @Override
        void run(Activity activity) {
            this.activity = activity;
        }
    }

    /**
     * Appends name:event to a shared list, so one list shows how several listeners interleave.
     */
    private static final class RecordingListener implements ActivityListener {
        private final List<String> seen;
        private final String name;

        RecordingListener(List<String> seen, String name) {
            this.seen = seen;
            this.name = name;
        }

        public void onActivityCreated(Activity activity) { seen.add(name + ":created"); }
        public void onActivityStarted(Activity activity) { seen.add(name + ":started"); }
        public void onActivityResumed(Activity activity) { seen.add(name + ":resumed"); }
        public void onActivityPaused(Activity activity) { seen.add(name + ":paused"); }
        public void onActivityStopped(Activity activity) { seen.add(name + ":stopped"); }
        public void onActivitySaveInstanceState(Activity activity) { seen.add(name + ":saved"); }
        public void onActivityDestroyed(Activity activity) { seen.add(name + ":destroyed"); }
    }
}
