/*
 * Builds a StateManager over files in a fresh temp directory and feeds it one ServerConfig: three
 * experiments targeted on "age" and a flag rule on "country". The test then checks the snapshot
 * that the evaluation produces. The record helper calls updateSession, expects it to end in a
 * NullPointerException, and reads the snapshot that was computed before that point. Recorder
 * serves as an interceptor, a state listener and the session info all at once, and writes into the
 * shared seen list in call order. The snapshot-change line appears only after the main looper is
 * idled. A second run with a forced id shows that forcing overrides targeting.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Applying a config, StateManager's part: a config through the interceptors, the allocation pipeline and the snapshot. */
@RunWith(RobolectricTestRunner.class)
public class StateManagerTest {
    /**
     * One platform instance is shared by the StateStore, the SdkParametersManager and the
     * StateManager built in the test.
     */
    private final Analytics platform = new Analytics(new ErrorHandler(), new Analytics.EventLog(), new ApptimizeManager(new ErrorHandler()));
    /**
     * The same parameters object supplies the EvalContext's values and is handed to the
     * StateManager, so the value written during the update can be read back directly.
     */
    private final SdkParametersManager sdkParams = new SdkParametersManager(platform, false);
    /**
     * Filled by Recorder's callbacks in the order they fire: intercepts first, snapshot changes
     * after the looper runs.
     */
    private final List<String> seen = new ArrayList<>();

    /**
     * Every experiment sets one string variable and targets "age" against the given threshold. Id
     * 2 uses LESS_THAN and the others GREATER_THAN_OR_EQUAL, so with age 30 and threshold 18,
     * experiments 1 and 3 match and 2 does not. The name is "test" + id, and the second number is
     * id * 10 (10 for experiment 1).
     */
    private static Experiment experiment(long id, String variable, int age, int variantIndex) throws Exception {
        OperatorType op = id == 2 ? OperatorType.LESS_THAN : OperatorType.GREATER_THAN_OR_EQUAL;
        return new Experiment(Visibility.PUBLIC, Scope.DEFAULT, id, null, "test" + id, id * 10, "variant",
                Collections.<ResultItem>singletonList(new StringResult(variable, "v", false, Visibility.PUBLIC, Scope.DEFAULT)),
                null, 1, variantIndex, Collections.singletonList(TargetingTest.rule(op, new NamedValueSource("age"), age)));
    }

    private StateSnapshot record(StateManager manager, ServerConfig config, Set<Long> forced) {
        // Age 30 is the value the experiments' age rules compare against. This context has no
        // "country" attribute.
        EvalContext context = new EvalContext(new SdkConfig(null), Collections.<String, Object>singletonMap("age", 30),
                null, null, null, null, sdkParams.getValues(), 9);
        // An empty prior delta, so every result in the new snapshot counts as new.
        StateDelta before = new StateDelta(Collections.<Long, ResultEntry>emptyMap(), Collections.<ResultEntry>emptyList(), 0);
        try {
            manager.updateSession(config, "user", "{}", true, before, forced, context, null);
            // Reached only if updateSession returns normally; the test requires it to throw.
            fail();
        } catch (NullPointerException e) {
            // the bridge to the other processes is found by a hidden ("") method name: it is
            // missing, so publishing the computed snapshot stops here
        }
        // The snapshot is read after the exception, so it holds what was evaluated before
        // publishing stopped.
        return manager.getSnapshot();
    }

    @Test
    public void configIsEvaluatedIntoSnapshot() throws Exception {
        // A new directory each run, so the base, snapshot and pending files start absent.
        File dir = Files.createTempDirectory("state").toFile();
        Recorder recorder = new Recorder();
        // The interceptors are given in list order, tracing first and then Recorder. Recorder is
        // also the last argument, the session info whose current() has no tag sets.
        StateManager manager = new StateManager(new StateStore(new InitAction.StateFile(dir, "base"), platform, false),
                new InitAction.StateFile(dir, "snapshot"), new InitAction.StateFile(dir, "pending"),
                Arrays.<Interceptor>asList(new TracingInterceptor(sdkParams), recorder), null, sdkParams, new FeatureFlagStore(),
                "app", "user", "name", platform, recorder);
        // Without this registration the COMPUTED line checked after idling would never be
        // recorded.
        manager.addListener(recorder);
        // The context built in record has no "country", so this rule can only be satisfied by the
        // config's own map below.
        TriggerCondition us = TargetingTest.rule(OperatorType.EQUALS, new NamedValueSource("country"), "US");
        // The first argument is the revision, which Recorder logs as "intercept 4".
        ServerConfig config = new ServerConfig(4, 9,
                Arrays.asList(experiment(1, "color", 18, 0), experiment(2, "size", 18, 1), experiment(3, "font", 18, -1)),
                Collections.<TriggerCondition>emptyList(),
                Collections.singletonList(new FlagRule(null, Collections.singletonList(us), new JsonNode("flag"))),
                Collections.<String, Object>singletonMap("country", "US"), Collections.<Config>emptyList());

        // With no forced ids, targeting decides. Experiments 1 and 3 pass (30 >= 18) and 2 fails
        // (30 < 18 is false). Experiment 3 has variant index -1, so it is matched but is not
        // tracked and sets no variable.
        StateSnapshot snapshot = record(manager, config, Collections.<Long>emptySet());
        // Only one line so far: the snapshot callback has not yet run, because the main looper was
        // not idled.
        assertEquals(Collections.singletonList("intercept 4"), seen);
        assertSame(config, manager.getCurrentSession().getConfig());
        assertEquals(Collections.singleton("color"), snapshot.getVariables().keySet());   // targeted, with a variant
        assertEquals(Collections.singleton("color"), snapshot.getFeatureVariables().keySet());
        assertEquals(Long.valueOf(1), snapshot.getTestIds().get("color"));
        // Tracked keys are experiment ids, while matched keys are experiment names ("test" + id).
        assertEquals(Collections.singleton(1L), snapshot.getTrackedKeys());
        assertEquals(new HashSet<>(Arrays.asList("test1", "test3")), snapshot.getMatchedKeys());
        assertEquals("flag", snapshot.getFlags().get(0).toJson());   // country is a device property of the config
        // Key "1" with value 10 matches experiment 1's id and its id * 10 argument.
        assertEquals(10L, sdkParams.getValues().get("1"));
        ShadowLooper.idleMainLooper();
        // The listener call is queued on the main looper and becomes seen's second entry only
        // after idleMainLooper.
        assertEquals("COMPUTED [1]", seen.get(1));
        // the session is stored, but its rules are written under hidden ("") keys and cannot be read back
        assertTrue(new File(dir, "base").length() > 0);
        assertNull(new StateStore(new InitAction.StateFile(dir, "base"), platform, false).get());

        // forced participation takes experiment 2 whatever its targeting, and only it
        snapshot = record(manager, config, Collections.singleton(2L));
        // Experiment 2 has variant index 1, so forcing it gives its "size" variable even though 30
        // < 18 fails.
        assertEquals(Collections.singleton("size"), snapshot.getVariables().keySet());
        assertTrue(snapshot.getFeatureVariables().isEmpty());
        assertEquals(Collections.singleton(2L), snapshot.getTrackedKeys());
        assertEquals(Collections.singleton("test2"), snapshot.getMatchedKeys());
    }

    // Writes down each request it lets through and each snapshot change; the session has no tag sets.
    private final class Recorder implements Interceptor<Config, BaseRunnable>, StateListener, SessionInfo {
        /**
         * Logs the revision and then calls next.run(); if the chain did not continue, no
         * evaluation or snapshot would follow.
         */
        public void intercept(Config request, BaseRunnable next) {
            seen.add("intercept " + request.getRevision());
            next.run();
        }

        /**
         * Continues the chain without logging, so seen holds only intercept calls.
         */
        public void passThrough(Config request, BaseRunnable next) {
            next.run();
        }

        public void onStateChanged(StateDelta delta) {
        }

        /**
         * Logs the change type and the new tracked ids, for example "COMPUTED [1]" after the first
         * run.
         */
        public void onSnapshotChanged(StateSnapshot old, StateSnapshot now, SnapshotChangeType type) {
            seen.add(type + " " + now.getTrackedKeys());
        }

        public void onRemoteChange() {
        }

        public Map<String, Set<String>> current() {
            return Collections.emptyMap();
        }
    }
}
