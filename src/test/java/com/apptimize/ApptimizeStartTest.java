package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.apptimize.stubs.ConfigServerStub;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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

/** Area 1: the start through Apptimize's public calls (J1, J3-J8). */
@RunWith(RobolectricTestRunner.class)
public class ApptimizeStartTest {
    private Application app;
    private ConfigServerStub server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer();
        server.setConfig("{}");
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.resetStart();
        DebugFlags.debugEnabled = false;
        VarRegistry.getRegistry().clear();
    }

    private ApptimizeCore setUpCore() {
        Apptimize.setup(app, "key-1", new ApptimizeOptions().setServerUrl(server.baseUrl()));
        ApptimizeCore core = Apptimize.activeConfig;
        assertNotNull(core.getStore());
        return core;
    }

    // Restores a snapshot through the state manager's own restore path (the values in ValueResult's JSON).
    private static void storeSnapshot(ApptimizeCore core, ValueResult... values) throws Exception {
        Field field = ExperimentManager.class.getDeclaredField("experimentState");
        field.setAccessible(true);
        StateManager state = (StateManager) field.get(core.getStore());
        Map<String, Map<Object, Object>> variables = new HashMap<String, Map<Object, Object>>();
        for (ValueResult value : values) {
            variables.put(value.getKey(), JsonUtils.toMap(value.toJson()));
        }
        Map<Object, Object> session = JsonUtils.toMap(new JSONObject().put("appName", "app"));
        state.storeSnapshot(session, variables, new HashMap<String, Map<Object, Object>>(),
                new HashMap<String, Long>(), new HashSet<Long>(), new HashSet<String>(), new ArrayList<Object>());
    }

    // J1. Setup builds the core with its experiment manager and editor connection, points the client at
    // the server setting and makes the SDK state (enabled). A second setup with the same
    // key keeps the core and only reads the stored state again; another key and an empty key are refused.
    @Test
    public void setupBuildsTheCoreAndReleasesTheWait() throws Exception {
        ApptimizeCore core = setUpCore();
        assertNotNull(core.getMessageDispatcher());
        assertEquals("key-1", core.getKey());
        assertEquals(server.baseUrl(), ApiClient.getServerUrl());
        assertNotNull(Apptimize.sdkState);
        assertTrue(Apptimize.sdkState.isEnabled());
        // ReadyCheckTask: hooks on and not midway through installing, SDK enabled: ready.
        assertTrue(Apptimize.isReady());

        Apptimize.valueCache.put("x", 1);
        Apptimize.setup(app, "key-1");
        assertSame(core, Apptimize.activeConfig);
        assertTrue(Apptimize.valueCache.isEmpty());
        Apptimize.setup(app, "key-2");
        assertSame(core, Apptimize.activeConfig);

        Apptimize.activeConfig = null;
        Apptimize.setup(app, "");
        assertNull(Apptimize.activeConfig);
    }

    // J1. MetadataWaitTask waits for at most the options' timeout, and notifyInitialized ends the wait.
    @Test
    public void notifyInitializedReleasesTheMetadataWait() throws Exception {
        Apptimize.metadataLatch = new CountDownLatch(1);
        Apptimize.platform.getLifecycle().activityShown = false;
        final ApptimizeSession session = new ApptimizeSession(
                new ApptimizeOptions().setUpdateMetadataTimeout(4000), new IllegalStateException("late"));
        final long[] waited = new long[1];
        final long start = System.currentTimeMillis();
        Thread waiter = new Thread() {
            @Override
            public void run() {
                new MetadataWaitTask(session, start).run();
                waited[0] = System.currentTimeMillis() - start;
            }
        };
        waiter.start();
        Thread.sleep(300);
        assertTrue(waiter.isAlive());
        Apptimize.notifyInitialized();
        waiter.join(5000);
        assertTrue(waited[0] >= 300 && waited[0] < 3000);
    }

    // J9. After setup, an activity's callbacks reach the experiment manager through ActivityLifecycleListener:
    // a resume and a pause each add one to its pending count, the app's going to the background takes one.
    // The environment learns that an activity was shown, so later setups do not wait for metadata.
    @Test
    public void activityCallbacksReachTheManager() throws Exception {
        ApptimizeCore core = setUpCore();
        // The process check names the current process through getSystemService("") (hidden string):
        // give its cached answer, "this process holds the shared state".
        TestSupport.setProcessCheck(true, true);
        try {
            Robolectric.buildActivity(Activity.class).setup().pause().stop();
            Field pending = ExperimentManager.class.getDeclaredField("pendingCount");
            pending.setAccessible(true);
            assertEquals(1, pending.getInt(core.getStore()));
            assertFalse(Apptimize.platform.getLifecycle().shouldWaitForMetadata());
        } finally {
            TestSupport.setProcessCheck(false, false);
            Apptimize.platform.getLifecycle().activityShown = false;
        }
    }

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

    // J3. The named variant method runs; one that declares a checked exception or does not exist runs
    // baseline; a variant's RuntimeException is returned, not thrown. Through Apptimize.runTest the
    // variant comes from the snapshot's code-block value.
    @Test
    public void runTestRunsTheVariantOrBaseline() throws Exception {
        ApptimizeCore core = setUpCore();
        BlockTest test = new BlockTest();
        assertNull(core.runTest(test, "block", "variant1"));
        assertNull(core.runTest(test, "block", "checked"));
        assertNull(core.runTest(test, "block", "missing"));
        assertEquals(Arrays.asList("variant1", "baseline", "baseline"), test.ran);
        RuntimeException thrown = core.runTest(test, "block", "failing");
        assertEquals("variant failed", thrown.getMessage());

        test.ran.clear();
        Apptimize.runTest("block", test);
        storeSnapshot(core, new StringResult("block", "variant1", false, Visibility.PUBLIC, null));
        Apptimize.runTest("block", test);
        assertEquals(Arrays.asList("baseline", "variant1"), test.ran);
    }

    // J4. A variable reads the snapshot's value, its default when the snapshot has none or marks the
    // value default, and on a type mismatch reports an engine error and keeps the default.
    @Test
    public void variablesReadTheSnapshot() throws Exception {
        ApptimizeCore core = setUpCore();
        ApptimizeVar<String> text = ApptimizeVar.createString("greeting", "hello");
        ApptimizeVar<Integer> number = ApptimizeVar.createInteger("count", 3);
        ApptimizeVar<String> plain = ApptimizeVar.createString("plain", "p");
        assertEquals("hello", text.value());

        storeSnapshot(core,
                new StringResult("greeting", "bonjour", false, Visibility.PUBLIC, null),
                new StringResult("count", "seven", false, Visibility.PUBLIC, null),
                new StringResult("plain", "stored", true, Visibility.PUBLIC, null));
        assertEquals("bonjour", text.value());
        assertEquals("p", plain.value());

        DebugFlags.debugEnabled = true;
        ShadowLog.clear();
        assertEquals(Integer.valueOf(3), number.value());
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            reported |= item.tag.equals(ErrorHandler.class.getSimpleName()) && item.msg.contains("ENGINE_ERROR");
        }
        assertTrue(reported);
    }

    // J5. Events and metrics reach the experiment manager and its event queue.
    @Test
    public void eventsAndMetricsReachTheManager() {
        ApptimizeCore core = setUpCore();
        final List<String> seen = new ArrayList<String>();
        core.getStore().addEventListener(new TestEventListener() {
            @Override
            public void onTestChanged(long testId) {
            }

            @Override
            public void onEvent(String name, EventType type, Map<String, Object> attributes) {
                seen.add(name + ":" + type);
            }
        });
        Apptimize.track("purchase");
        Apptimize.track("revenue", 9.5);
        Apptimize.incrementMetric("launches");
        Apptimize.setMetric("level", 4);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("purchase:CUSTOM", "revenue:CUSTOM", "launches:CUSTOM", "level:CUSTOM"), seen);
    }

    // J6. Attributes are set, read and cleared per type.
    @Test
    public void attributesAreSetReadAndCleared() {
        setUpCore();
        Apptimize.setUserAttribute("plan", "gold");
        Map<String, Object> device = new HashMap<String, Object>();
        device.put("screen", "large");
        Apptimize.setAttributes(AttributeType.DEVICE, device);
        assertEquals("gold", Apptimize.getUserAttribute("plan"));
        assertEquals("large", Apptimize.getAttributes(AttributeType.DEVICE).get("screen"));
        assertNull(Apptimize.getAttribute("plan"));

        Apptimize.clearAttributes(AttributeType.USER);
        assertNull(Apptimize.getUserAttribute("plan"));
        assertEquals("large", Apptimize.getAttributes(AttributeType.DEVICE).get("screen"));
    }

    // J7. The user id goes through SetUserIdDispatchTask to the manager; the session id comes back
    // through GetStringValueTask (none before a session exists); a disabled SDK answers "".
    @Test
    public void userIdAndSessionId() {
        setUpCore();
        Apptimize.setCustomerUserId("user-7");
        assertEquals("user-7", Apptimize.getCustomerUserId());
        assertNull(Apptimize.getSessionId());

        Apptimize.disable();
        assertFalse(Apptimize.isReady());
        Apptimize.setCustomerUserId("user-8");
        assertEquals("user-7", Apptimize.getCustomerUserId());
        assertEquals("", Apptimize.getSessionId());
    }

    // J8. Test info and enrollment data come from the manager; each listener kind is handed on, and
    // experiments-processed listeners are added and removed.
    @Test
    public void testInfoAndListeners() {
        ApptimizeCore core = setUpCore();
        assertEquals(Collections.emptyMap(), Apptimize.getTestInfo());
        assertEquals(Collections.emptyMap(), Apptimize.getEnrollmentData());

        final List<String> processed = new ArrayList<String>();
        Apptimize.OnExperimentsProcessedListener listener = new Apptimize.OnExperimentsProcessedListener() {
            @Override
            public void onExperimentsProcessed() {
                processed.add("processed");
            }
        };
        Apptimize.addOnExperimentsProcessedListener(listener);
        core.getStore().dispatchExperimentsProcessed();
        ShadowLooper.idleMainLooper();
        assertEquals(1, processed.size());
        Apptimize.removeOnExperimentsProcessedListener(listener);
        core.getStore().dispatchExperimentsProcessed();
        ShadowLooper.idleMainLooper();
        assertEquals(1, processed.size());

        final List<Object> runs = new ArrayList<Object>();
        Apptimize.OnTestRunListener testRun = new Apptimize.OnTestRunListener() {
            @Override
            public void onTestRun(ApptimizeTestInfo info, Apptimize.IsFirstTestRun first) {
                runs.add(first);
            }
        };
        Apptimize.setOnTestRunListener(testRun);
        new NotifyTestRunTask(core.getStore(), testRun, null, true).run();
        assertEquals(Collections.<Object>singletonList(Apptimize.IsFirstTestRun.YES), runs);
    }
}
