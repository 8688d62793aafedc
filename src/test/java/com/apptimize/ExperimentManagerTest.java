package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Configs applied through ExperimentManager as the start (InitAction) builds it: variables, feature
 * flags, enrollment and rollback (J11), and forced participation (J13).
 */
@RunWith(RobolectricTestRunner.class)
public class ExperimentManagerTest {
    private final Analytics platform = Apptimize.platform;
    private ExperimentManager manager;
    private final List<Object[]> runs = new ArrayList<Object[]>();

    // Two experiments: 100 sets color, 200 sets size; the config also sets the "dark" device property.
    private static ResponseParser config(int revision, String color) throws Exception {
        String json = "{revision: " + revision + ", sessionId: 7, deviceProperties: {dark: true}, experiments: ["
                + "{testId: 100, testName: 'colors', variantId: 101, variantName: 'v1', generation: 1, variantIndex: 1,"
                + " results: [{kind: 'StringResult', key: 'color', value: '" + color + "', isDefault: false}]},"
                + "{testId: 200, testName: 'sizes', variantId: 201, variantName: 'big', generation: 1, variantIndex: 2,"
                + " results: [{kind: 'StringResult', key: 'size', value: 'big', isDefault: false}]}]}";
        return ResponseParser.parse(new JSONObject(json), Apptimize.platform);
    }

    @Before
    public void buildManager() throws Exception {
        manager = TestSupport.newManager(RuntimeEnvironment.getApplication());
        // StateManager looks its replicated methods up by hidden names (""), so its bridge stays null and
        // every state change would stop there; give it the bridge its BridgeBuilder makes.
        Field stateField = ExperimentManager.class.getDeclaredField("experimentState");
        stateField.setAccessible(true);
        StateManager state = (StateManager) stateField.get(manager);
        Field bridge = StateManager.class.getDeclaredField("jsonBridge");
        bridge.setAccessible(true);
        if (bridge.get(state) == null) {
            bridge.set(state, new BridgeBuilder(state).build(platform.getManager()));
        }
        manager.setExperimentRunListener(new Apptimize.OnExperimentRunListener() {
            @Override
            public void onExperimentRun(String experimentName, String variantName, boolean firstRun) {
                runs.add(new Object[] {experimentName, variantName, firstRun});
            }
        });
    }

    @After
    public void tearDown() {
        manager.shutdown();
        platform.setStateStore(null);
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void configGivesVariablesFlagsEnrollmentAndRollsBack() throws Exception {
        final int[] processed = {0};
        manager.addExperimentsProcessedListener(new Apptimize.OnExperimentsProcessedListener() {
            @Override
            public void onExperimentsProcessed() {
                processed[0]++;
            }
        });
        manager.trackEventWithCallback(config(1, "blue"), "urls", "etag", null);
        idle();
        assertTrue(processed[0] > 0);
        assertEquals("blue", manager.getVariable("color").getValue());
        assertEquals("big", manager.getVariable("size").getValue());
        assertNull(manager.getVariable("missing"));
        assertEquals(Boolean.TRUE, manager.getFeatureFlags().get("dark"));
        assertTrue(manager.getLastSyncTime() > 0);

        // enrolling by variable name records the experiment and tells the run listener once as new
        manager.enrollByKey("color");
        manager.enrollByKey("color");
        idle();
        assertEquals(2, runs.size());
        assertEquals("colors", runs.get(0)[0]);
        assertEquals("v1", runs.get(0)[1]);
        assertEquals(Boolean.TRUE, runs.get(0)[2]);
        assertEquals(Boolean.FALSE, runs.get(1)[2]);
        assertEquals("v1", manager.getTestInfos().get("colors").getEnrolledVariantName());
        assertEquals(1, manager.getAttribute(AttributeType.VARIANT_COUNT, "1001"));

        // a committed config replaces the values; rolling back returns to the base one
        manager.processEvent(config(2, "red"));
        idle();
        assertEquals("red", manager.getVariable("color").getValue());
        manager.resetExperiments();
        idle();
        assertEquals("blue", manager.getVariable("color").getValue());
    }

    @Test
    public void changingTheUserUnenrollsThenEnrollsAgain() throws Exception {
        final List<String> changes = new ArrayList<String>();
        manager.setEnrollmentListener(new Apptimize.OnTestEnrollmentChangedListener() {
            @Override
            public void onEnrolledInTest(ApptimizeTestInfo testInfo) {
                changes.add("in " + testInfo.getTestName());
            }

            @Override
            public void onUnenrolledInTest(ApptimizeTestInfo testInfo, Apptimize.UnenrollmentReason reason) {
                changes.add(reason + " " + testInfo.getTestName());
            }
        });
        manager.trackEventWithCallback(config(1, "blue"), "urls", "etag", null);
        idle();
        manager.setUserId("user");
        assertTrue(changes.isEmpty());
        manager.setUserId("other");
        idle();
        assertEquals(4, changes.size());
        assertTrue(changes.subList(0, 2).contains("CUSTOMER_USER_ID_CHANGED colors"));
        assertTrue(changes.subList(2, 4).contains("in sizes"));
    }

    @Test
    public void forcedParticipantsRestrictTheResolvedState() throws Exception {
        manager.trackEventWithCallback(config(1, "blue"), "urls", "etag", null);
        idle();

        manager.addParticipant(200L);
        idle();
        assertNull(manager.getVariable("color"));
        assertEquals("big", manager.getVariable("size").getValue());
        assertEquals(Collections.singleton(200L), manager.getCurrentState().getForcedIds());

        manager.addParticipant(100L);
        idle();
        assertEquals("blue", manager.getVariable("color").getValue());
        manager.removeParticipant(200L);
        idle();
        assertNull(manager.getVariable("size"));
        assertEquals(Collections.singleton(100L), manager.getCurrentState().getForcedIds());

        manager.clearParticipants();
        idle();
        assertNotNull(manager.getVariable("size"));
        assertTrue(manager.getCurrentState().getForcedIds().isEmpty());
    }

    @Test
    public void theSessionIsStoredWithItsConfigAndForcedIds() throws Exception {
        manager.trackEventWithCallback(config(1, "blue"), "urls", "etag", null);
        idle();
        manager.addParticipant(200L);
        idle();

        // what a restart reads back (a new manager would resolve it in its constructor, where the
        // null bridge of the hidden method names stops it)
        StateStore stored = new StateStore(InitAction.stateWorker(RuntimeEnvironment.getApplication(), "session"),
                platform, false);
        PropertySource session = stored.get();
        assertEquals(Collections.singleton(200L), session.getForcedIds());
        assertEquals("etag", session.getUserAttributes());
        ResponseParser restored = (ResponseParser) session.getRequest();
        assertEquals(1, restored.getRevision());
        assertEquals(7, restored.getSessionId());
        assertEquals("big", ((ValueResult) restored.getExperiment(200L).getResults().get(0)).getValue());
        assertEquals(Long.valueOf(101L), restored.getExperiment(100L).getVariantId());
        assertEquals(Boolean.TRUE, restored.getDeviceProperties().get("dark"));
    }
}
