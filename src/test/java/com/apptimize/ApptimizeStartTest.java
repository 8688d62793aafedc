/*
 * Robolectric tests of Apptimize's public entry points, run against a local ConfigServerStub:
 * setup, metadata waiting, lifecycle wiring, code-block tests, variables, events, attributes, ids
 * and listeners. setUpCore performs the setup that most tests start from. applyConfig feeds a
 * parsed config through the store's bridge as if it had been downloaded, then idles the main
 * looper. Many asserts read private state through TestSupport.field. tearDown resets the statics
 * that setup and the tests change, so each test starts without a core, cached flags or registered
 * variables.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.apptimize.stubs.ConfigServerStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The start through Apptimize's public calls. */
@RunWith(RobolectricTestRunner.class)
public class ApptimizeStartTest {
    private Application app;
    /**
     * A new stub server for each test, started in setUp and stopped in tearDown.
     */
    private ConfigServerStub server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer();
        // The stub serves an empty JSON object until a test applies its own config.
        server.setConfig("{}");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Statics outlive a test, so the start state, the process-check answer, the cached
        // debuggable flag, the activity-shown flag, the debug switch and the variable registry are
        // all put back, and no test sees what an earlier one set.
        TestSupport.resetStart();
        TestSupport.setProcessCheck(false, false);
        TestSupport.field(AppUtils.class, "debuggable").set(null, null);
        Apptimize.platform.getLifecycle().activityShown = false;
        DebugFlags.debugEnabled = false;
        VarRegistry.getRegistry().clear();
    }

    private ApptimizeCore setUpCore() {
        // The server URL option points the client at the stub.
        Apptimize.setup(app, "key-1", new ApptimizeOptions().setServerUrl(server.baseUrl()));
        ApptimizeCore core = Apptimize.activeCore;
        assertNotNull(core.getStore());
        return core;
    }

    // One experiment (100, its variant 101) with these results, applied as a downloaded config is.
    private static void applyConfig(ApptimizeCore core, String results) throws Exception {
        // The results text is spliced into the experiment's results array, so a caller may pass
        // one or more comma-separated result objects.
        TestSupport.withBridge(core.getStore()).trackEventWithCallback(ServerConfig.parse(new JSONObject(
                "{revision: 1, sessionId: 7, experiments: [{testId: 100, testName: 'colors', variantId: 101,"
                + " variantName: 'v1', generation: 1, variantIndex: 1, results: [" + results + "]}]}"),
                Apptimize.platform), "urls", "etag", null);
        // Idling the looper lets anything the bridge posted run before callers read the snapshot.
        ShadowLooper.idleMainLooper();
    }

    // Setup builds the core with its experiment manager and editor connection, points the client at
    // the server setting, makes the SDK state (enabled) and decides sampling. A second setup with the
    // same key keeps the core and only reads the stored state again; another key and an empty key are
    // refused. A setup whose properties fail leaves no core behind, so a later one starts again.
    @Test
    public void setupBuildsTheCore() throws Exception {
        ApptimizeCore core = setUpCore();
        assertNotNull(core.getMessageDispatcher());
        assertEquals("key-1", core.getKey());
        assertEquals(server.baseUrl(), ApiClient.getServerUrl());
        assertNotNull(Apptimize.sdkState);
        assertTrue(Apptimize.sdkState.isEnabled());
        // ReadyCheckTask: hooks on and not midway through installing, SDK enabled: ready.
        assertTrue(Apptimize.isReady());
        // Sampling has moved off UNKNOWN, which shows that setup made the sampling decision.
        assertNotEquals(SamplingState.UNKNOWN.getValue(), SamplingManager.getStateValue());

        Apptimize.valueCache.put("x", 1);
        Apptimize.setup(app, "key-1");
        assertSame(core, Apptimize.activeCore);
        // The value put into the cache just before is gone, so the repeated setup emptied the
        // value cache.
        assertTrue(Apptimize.valueCache.isEmpty());
        Apptimize.setup(app, "key-2");
        // A different key while a core exists is ignored rather than replacing that core.
        assertSame(core, Apptimize.activeCore);

        Apptimize.activeCore = null;
        Apptimize.setup(app, "");
        // With the core dropped, an empty key still creates nothing.
        assertNull(Apptimize.activeCore);
        Properties failing = new Properties();
        failing.setProperty("", "true");   // names are hidden (""): "true" is read as the timeout
        Apptimize.setup(app, "key-2", null, failing);
        assertNull(Apptimize.activeCore);
        Apptimize.setup(app, "key-2");
        assertEquals("key-2", Apptimize.activeCore.getKey());
    }

    // MetadataWaitTask waits for at most the options' timeout, and notifyInitialized ends the wait.
    @Test
    public void notifyInitializedReleasesTheMetadataWait() throws Exception {
        // A new latch with a count of one, so the waiter blocks until one release.
        Apptimize.metadataLatch = new CountDownLatch(1);
        Apptimize.platform.getLifecycle().activityShown = false;
        Waiter waiter = new Waiter();
        waiter.start();
        // After 300 ms the waiter must still be blocked, so the wait did not return early.
        Thread.sleep(300);
        assertTrue(waiter.isAlive());
        Apptimize.notifyInitialized();
        waiter.join(5000);
        // A wait of at least 300 ms shows that it blocked until the release, and one under 3000 ms
        // shows that it ended well before the 4000 ms timeout, so notifyInitialized ended it.
        assertTrue(waiter.waited >= 300 && waiter.waited < 3000);
    }

    private static final class Waiter extends Thread {
        /**
         * Set when the Waiter is constructed on the test thread, before start(), so waited covers
         * the whole time until the release.
         */
        final long start = System.currentTimeMillis();
        /**
         * Volatile because it is written by this thread and read by the test thread.
         */
        volatile long waited;

        @Override
        public void run() {
            new MetadataWaitTask(new ApptimizeSession(new ApptimizeOptions().setUpdateMetadataTimeout(4000),
                    new IllegalStateException("late")), start).run();
            waited = System.currentTimeMillis() - start;
        }
    }

    // After setup, an activity's callbacks reach the experiment manager through ActivityLifecycleListener:
    // a resume adds one to its pending count and a pause takes it back.
    // The environment learns that an activity was shown, so later setups do not wait for metadata.
    @Test
    public void activityCallbacksReachTheManager() throws Exception {
        ApptimizeCore core = setUpCore();
        // The process check names the current process through getSystemService("") (hidden string):
        // give its cached answer, "this process holds the shared state".
        TestSupport.setProcessCheck(true, true);
        // setup() creates, starts and resumes the activity and pause() follows, so the count goes
        // up once and comes back to zero.
        Robolectric.buildActivity(Activity.class).setup().pause();
        assertEquals(0, TestSupport.field(ExperimentManager.class, "pendingCount").getInt(core.getStore()));
        assertFalse(Apptimize.platform.getLifecycle().shouldWaitForMetadata());
    }

    // Setup joins the editor connection to the activity callbacks: once the app goes to the background
    // (its last activity stops), the dispatcher is suspended (its connection closed). A debug build without an
    // editor address keeps it disabled.
    @Test
    public void dispatcherIsSuspendedInTheBackground() throws Exception {
        // Seeding the cached debuggable flag with TRUE makes setup treat the app as a debug build.
        TestSupport.field(AppUtils.class, "debuggable").set(null, Boolean.TRUE);
        MessageDispatcher dispatcher = setUpCore().getMessageDispatcher();
        TestSupport.setProcessCheck(true, true);
        assertTrue(TestSupport.field(MessageDispatcher.class, "disabled").getBoolean(dispatcher));
        // stop() after pause() leaves no started activity, which counts as going to the
        // background.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        assertTrue(TestSupport.field(MessageDispatcher.class, "suspended").getBoolean(dispatcher));
    }

    /**
     * Variant methods for runTest: a plain one, one that declares a checked exception, and one
     * that throws; each run appends its method's name, so ran shows which method ran.
     */
    public static class BlockTest extends ApptimizeTest {
        final List<String> ran = new ArrayList<String>();

        @Override
        public void baseline() {
            ran.add("baseline");
        }

        public void variant1() {
            ran.add("variant1");
        }

        public void checked() throws Exception {
            ran.add("checked");
        }

        public void failing() {
            throw new IllegalStateException("variant failed");
        }
    }

    // The named variant method runs; one that declares a checked exception or does not exist runs
    // baseline; a variant's RuntimeException is returned, not thrown. Through Apptimize.runTest the
    // variant comes from the snapshot's code-block value.
    @Test
    public void runTestRunsTheVariantOrBaseline() throws Exception {
        ApptimizeCore core = setUpCore();
        BlockTest test = new BlockTest();
        // A null result means that the chosen method returned normally.
        assertNull(core.runTest(test, "block", "variant1"));
        assertNull(core.runTest(test, "block", "checked"));
        assertNull(core.runTest(test, "block", "missing"));
        // checked and missing both fell back to baseline, which gives the two baseline entries.
        assertEquals(Arrays.asList("variant1", "baseline", "baseline"), test.ran);
        RuntimeException thrown = core.runTest(test, "block", "failing");
        assertEquals("variant failed", thrown.getMessage());

        test.ran.clear();
        // Before any config the snapshot holds no value for block, so baseline runs.
        Apptimize.runTest("block", test);
        applyConfig(core, "{kind: 'StringResult', key: 'block', value: 'variant1'}");
        // After applyConfig sets block to variant1, the same call runs variant1.
        Apptimize.runTest("block", test);
        assertEquals(Arrays.asList("baseline", "variant1"), test.ran);
    }

    // A variable reads the snapshot's value, its default when the snapshot has none or marks the
    // value default, and on a type mismatch reports an engine error and keeps the default. Variables of
    // one name and two types are two variables, each of its own type.
    @Test
    public void variablesReadTheSnapshot() throws Exception {
        ApptimizeCore core = setUpCore();
        ApptimizeVar<String> text = ApptimizeVar.createString("greeting", "hello");
        ApptimizeVar<String> limitText = ApptimizeVar.createString("limit", null);
        ApptimizeVar<Integer> limit = ApptimizeVar.createInteger("limit", null);
        ApptimizeVar<String> plain = ApptimizeVar.createString("plain", "p");
        // Before any config the variable returns its own default.
        assertEquals("hello", text.value());

        applyConfig(core, "{kind: 'StringResult', key: 'greeting', value: 'bonjour'},"
                + "{kind: 'IntResult', key: 'limit', value: 5}, {kind: 'StringResult', key: 'plain', value: 's', isDefault: true}");
        // The StringResult replaces the default, while plain keeps p because its result is marked
        // isDefault.
        assertEquals("bonjour", text.value());
        assertEquals("p", plain.value());
        // The IntResult 5 goes to the Integer variable named limit.
        assertEquals(Integer.valueOf(5), limit.value());

        DebugFlags.debugEnabled = true;
        ShadowLog.clear();
        // The String variable named limit meets an int value, which is a mismatch, so it keeps its
        // null default; the debug switch lets the engine error reach the log.
        assertNull(limitText.value());
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Matches log entries tagged with ErrorHandler's simple class name whose message
            // contains ENGINE_ERROR.
            reported |= item.tag.equals(ErrorHandler.class.getSimpleName()) && item.msg.contains("ENGINE_ERROR");
        }
        assertTrue(reported);
    }

    // Events and metrics reach the experiment manager and its event queue.
    @Test
    public void eventsAndMetricsReachTheManager() {
        ApptimizeCore core = setUpCore();
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        core.getStore().addEventListener(recorder);
        Apptimize.track("purchase");
        Apptimize.track("revenue", 9.5);
        Apptimize.incrementMetric("launches");
        Apptimize.setMetric("level", 4);
        // The looper is idled so that any posted tracking has reached the listener.
        ShadowLooper.idleMainLooper();
        // Each entry holds only the event name and the CUSTOM type; the values 9.5 and 4 do not
        // appear.
        assertEquals(Arrays.asList("purchase:CUSTOM", "revenue:CUSTOM", "launches:CUSTOM", "level:CUSTOM"), recorder.seen);
    }

    // Attributes are set, read and cleared per type; a refresh that changes the user attributes also
    // keeps the device attributes it is given.
    @Test
    public void attributesAreSetReadAndCleared() {
        ApptimizeCore core = setUpCore();
        // The first map holds user attributes and the second device attributes; the device value
        // is read back right after.
        core.getStore().refreshExperiments(Collections.<String, Object>singletonMap("tier", "new"),
                Collections.<String, Object>singletonMap("dpi", "high"));
        assertEquals("high", core.getStore().getAttribute(AttributeType.DEVICE, "dpi"));
        Apptimize.setUserAttribute("plan", "gold");
        Map<String, Object> device = new HashMap<String, Object>();
        device.put("screen", "large");
        Apptimize.setAttributes(AttributeType.DEVICE, device);
        assertEquals("gold", Apptimize.getUserAttribute("plan"));
        assertEquals("large", Apptimize.getAttributes(AttributeType.DEVICE).get("screen"));
        // The untyped getAttribute does not find the user attribute just set under plan.
        assertNull(Apptimize.getAttribute("plan"));

        Apptimize.clearAttributes(AttributeType.USER);
        assertNull(Apptimize.getUserAttribute("plan"));
        // Clearing USER leaves the device attributes in place.
        assertEquals("large", Apptimize.getAttributes(AttributeType.DEVICE).get("screen"));
    }

    // The user id goes through SetUserIdDispatchTask to the manager; the session id comes back
    // through GetSessionIdTask (none before a session exists); a disabled SDK answers "".
    @Test
    public void userIdAndSessionId() {
        setUpCore();
        Apptimize.setCustomerUserId("user-7");
        assertEquals("user-7", Apptimize.getCustomerUserId());
        // No session exists yet, so the id is null rather than an empty string.
        assertNull(Apptimize.getSessionId());

        Apptimize.disable();
        assertFalse(Apptimize.isReady());
        Apptimize.setCustomerUserId("user-8");
        // Once the SDK is disabled, setCustomerUserId is ignored and the old id stays.
        assertEquals("user-7", Apptimize.getCustomerUserId());
        assertEquals("", Apptimize.getSessionId());
    }

    // Test info and enrollment data come from the manager; experiments-processed listeners are added
    // and removed; a test-run listener hears the run of a test whose variable is read for the first time.
    @Test
    public void testInfoAndListeners() throws Exception {
        ApptimizeCore core = setUpCore();
        // With the empty served config, both maps are empty.
        assertEquals(Collections.emptyMap(), Apptimize.getTestInfo());
        assertEquals(Collections.emptyMap(), Apptimize.getEnrollmentData());

        TestSupport.Recorder recorder = new TestSupport.Recorder();
        Apptimize.addOnExperimentsProcessedListener(recorder);
        core.getStore().dispatchExperimentsProcessed();
        ShadowLooper.idleMainLooper();
        Apptimize.removeOnExperimentsProcessedListener(recorder);
        core.getStore().dispatchExperimentsProcessed();
        ShadowLooper.idleMainLooper();
        // Only the dispatch made before removal was heard, which gives one entry.
        assertEquals(Collections.singletonList("processed"), recorder.seen);

        recorder.seen.clear();
        Apptimize.setOnTestRunListener(recorder);
        applyConfig(core, "{kind: 'StringResult', key: 'color', value: 'blue'}");
        // This first read of color, whose result belongs to the experiment colors, triggers the
        // test-run listener.
        assertEquals("blue", ApptimizeVar.createString("color", "red").value());
        ShadowLooper.idleMainLooper();
        // The single entry names the experiment colors from applyConfig.
        assertEquals(Collections.singletonList("test colors YES"), recorder.seen);
    }
}
