/*
 * Tests how an ExperimentManager, built the way the start builds it, applies a server config. The
 * checks cover variable values, feature flags from device properties, enrollment, rollback, user
 * changes, forced participants and the stored session. Each test gets a new manager wrapped by
 * TestSupport.withBridge, with the Recorder as its run listener. tearDown shuts the manager down
 * and clears the platform's state store so the next test does not read this one's session. Changes
 * are applied on the main looper, so each call is followed by idle() before its effects are
 * checked.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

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
 * flags, enrollment and rollback, and forced participation.
 */
@RunWith(RobolectricTestRunner.class)
public class ExperimentManagerTest {
    private final Analytics platform = Apptimize.platform;
    /**
     * The manager reports the user's variant of each experiment into these parameters.
     */
    private final SdkParametersManager params = new SdkParametersManager(platform, false);
    private final TestSupport.Recorder recorder = new TestSupport.Recorder();
    private ExperimentManager manager;

    // Two experiments: 100 sets color, 200 sets size; the config also sets the "dark" device property.
    private static ServerConfig config(int revision, String color) throws Exception {
        // The JSON uses unquoted keys and single quotes, which org.json's JSONObject accepts. Test
        // 100 has variant 101 and test 200 has variant 201, which the SDK parameter and
        // stored-session checks rely on.
        String json = "{revision: " + revision + ", sessionId: 7, deviceProperties: {dark: true}, experiments: ["
                + "{testId: 100, testName: 'colors', variantId: 101, variantName: 'v1', generation: 1, variantIndex: 1,"
                + " results: [{kind: 'StringResult', key: 'color', value: '" + color + "', isDefault: false}]},"
                + "{testId: 200, testName: 'sizes', variantId: 201, variantName: 'big', generation: 1, variantIndex: 2,"
                + " results: [{kind: 'StringResult', key: 'size', value: 'big', isDefault: false}]}]}";
        return ServerConfig.parse(new JSONObject(json), Apptimize.platform);
    }

    @Before
    public void buildManager() throws Exception {
        manager = TestSupport.withBridge(TestSupport.newManager(RuntimeEnvironment.getApplication(), params));
        manager.setExperimentRunListener(recorder);
    }

    @After
    public void tearDown() {
        manager.shutdown();
        platform.setStateStore(null);
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    // The user is anonymous (no customer user id): the SDK parameters learn its variant of each experiment.
    @Test
    public void configGivesVariablesFlagsEnrollmentAndRollsBack() throws Exception {
        manager.addExperimentsProcessedListener(recorder);
        // The config is passed with the strings urls and etag; etag is what the stored session
        // later returns as its user attributes.
        manager.trackEventWithCallback(config(1, "blue"), "urls", "etag", null);
        idle();
        assertTrue(recorder.seen.contains("processed"));
        assertEquals("blue", manager.getVariable("color").getValue());
        assertEquals("big", manager.getVariable("size").getValue());
        assertNull(manager.getVariable("missing"));
        assertEquals(Boolean.TRUE, manager.getFeatureFlags().get("dark"));
        assertTrue(manager.getLastSyncTime() > 0);
        // Keys are test ids as strings and values are variant ids.
        assertEquals(101L, params.getValues().get("100"));
        assertEquals(201L, params.getValues().get("200"));

        // an action's event enrolls its experiment: the test infos read before it are not kept
        assertFalse(manager.getTestInfos().get("sizes").userHasParticipated());
        manager.enrollExperiment(200L);
        idle();
        assertTrue(manager.getTestInfos().get("sizes").userHasParticipated());

        // enrolling by variable name records the experiment and tells the run listener once as new
        recorder.seen.clear();
        manager.enrollByKey("color");
        manager.enrollByKey("color");
        idle();
        // Two enrolls of the same key give two run events: true marks the first as new, and false
        // marks the repeat.
        assertEquals(Arrays.asList("run colors v1 true", "run colors v1 false"), recorder.seen);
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
        manager.setEnrollmentListener(recorder);
        manager.trackEventWithCallback(config(1, "blue"), "urls", "etag", null);
        idle();
        // Setting null while already anonymous changes no user, so nothing is recorded.
        manager.setUserId(null);
        assertTrue(recorder.seen.isEmpty());
        manager.setUserId("other");
        idle();
        // Switching to other gives four events: the first two unenroll and the next two enroll
        // again. Order within each pair is not fixed, so each pair is checked with contains.
        assertEquals(4, recorder.seen.size());
        assertTrue(recorder.seen.subList(0, 2).contains("CUSTOMER_USER_ID_CHANGED colors"));
        assertTrue(recorder.seen.subList(2, 4).contains("in sizes"));
    }

    @Test
    public void forcedParticipantsRestrictTheResolvedState() throws Exception {
        manager.trackEventWithCallback(config(1, "blue"), "urls", "etag", null);
        idle();

        // Forcing 200 leaves only that experiment in the resolved state, so color, set by 100, is
        // gone.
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

        // Clearing the forced ids brings every experiment back into the resolved state.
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
        SessionRecord session = stored.get();
        assertEquals(Collections.singleton(200L), session.getForcedIds());
        assertEquals("etag", session.getUserAttributes());
        ServerConfig restored = (ServerConfig) session.getConfig();
        assertEquals(1, restored.getRevision());
        assertEquals(7, restored.getSessionId());
        // Results survive storage: the size value, variant id 101 and the dark property all match
        // config(1, "blue").
        assertEquals("big", ((ValueResult) restored.getExperiment(200L).getResults().get(0)).getValue());
        assertEquals(Long.valueOf(101L), restored.getExperiment(100L).getVariantId());
        assertEquals(Boolean.TRUE, restored.getDeviceProperties().get("dark"));
    }
}
