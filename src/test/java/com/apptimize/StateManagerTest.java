package com.apptimize;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** J11, StateManager's part: a config through the interceptors, the allocation pipeline and the snapshot. */
@RunWith(RobolectricTestRunner.class)
public class StateManagerTest {
    private final Analytics platform = new Analytics(new ErrorHandler(), new Analytics.EventLog(), new ApptimizeManager(new ErrorHandler()));
    private final SdkParametersManager sdkParams = new SdkParametersManager(platform, false);
    private final List<String> seen = new ArrayList<>();

    private static WorkerHolder<File> file(final File file) {
        return new WorkerHolder<File>() {
            @Override
            public File create() {
                return file;
            }
        };
    }

    private static ResponseData experiment(long id, String variable, TriggerCondition condition, int variantIndex) {
        List<HashUtil> results = Collections.<HashUtil>singletonList(
                new StringResult(variable, "v" + id, false, Visibility.PUBLIC, Scope.DEFAULT));
        return new ResponseData(Visibility.PUBLIC, Scope.DEFAULT, id, null, "test" + id, id * 10, "variant", results, null, 1,
                variantIndex, Collections.singletonList(condition));
    }

    @Test
    public void configIsEvaluatedIntoSnapshot() throws Exception {
        File dir = Files.createTempDirectory("state").toFile();
        StateStore base = new StateStore(file(new File(dir, "base")), platform, false);
        Interceptor<Request, BaseRunnable> recorder = new Interceptor<Request, BaseRunnable>() {
            public void intercept(Request request, BaseRunnable next) {
                seen.add("intercept " + request.getRevision());
                next.run();
            }

            public void passThrough(Request request, BaseRunnable next) {
                next.run();
            }
        };
        StateManager manager = new StateManager(base, file(new File(dir, "snapshot")), file(new File(dir, "pending")),
                Arrays.<Interceptor>asList(new TracingInterceptor(sdkParams), recorder), null, sdkParams, new FeatureFlagStore(),
                "app", "user", "name", platform, () -> Collections.<String, Set<String>>emptyMap());
        manager.addListener(new StateListener() {
            public void onStateChanged(StateDelta delta) {
                seen.add("state");
            }

            public void onSnapshotChanged(StateSnapshot old, StateSnapshot now, SnapshotChangeType type) {
                seen.add("snapshot " + type + " " + (old == null) + " " + now.getTrackedKeys());
            }

            public void onRemoteChange() {
                seen.add("remote");
            }
        });
        TriggerCondition adult = TargetingTest.rule(OperatorType.GREATER_THAN_OR_EQUAL, new NamedValueSource("age"), 18);
        TriggerCondition child = TargetingTest.rule(OperatorType.LESS_THAN, new NamedValueSource("age"), 18);
        TriggerCondition us = TargetingTest.rule(OperatorType.EQUALS, new NamedValueSource("country"), "US");
        ResponseParser config = new ResponseParser(4, 9,
                Arrays.asList(experiment(1, "color", adult, 0), experiment(2, "size", child, 1), experiment(3, "font", adult, -1)),
                Collections.<TriggerCondition>emptyList(),
                Collections.singletonList(new FlagRule(null, Collections.singletonList(us), new Flags("flag"))),
                Collections.<String, Object>singletonMap("country", "US"), Collections.<Request>emptyList());
        EvalContext context = new EvalContext(new SdkConfig(null), Collections.<String, Object>singletonMap("age", 30),
                null, null, null, null, sdkParams.getValues(), 9);
        StateDelta before = new StateDelta(Collections.<Long, ResultEntry>emptyMap(), Collections.<ResultEntry>emptyList(), 0);

        // the bridge to the other processes is looked up by a hidden ("") method name, so it is
        // missing and publishing the computed state stops with a NullPointerException
        try {
            manager.recordEvent(config, "user", "{}", true, before, Collections.<Long>emptySet(), context, null);
            fail();
        } catch (NullPointerException expected) {
        }
        StateSnapshot snapshot = manager.getSnapshot();
        assertEquals(Collections.singletonList("intercept 4"), seen);
        assertSame(config, manager.getCurrentSession().getRequest());
        assertEquals(Collections.singleton("color"), snapshot.getVariables().keySet());
        assertEquals(Collections.singleton("color"), snapshot.getFeatureVariables().keySet());
        assertEquals(Long.valueOf(1), snapshot.getTestIds().get("color"));
        assertEquals(Collections.singleton(1L), snapshot.getTrackedKeys());
        assertEquals(new HashSet<>(Arrays.asList("test1", "test3")), snapshot.getMatchedKeys());
        assertEquals("flag", snapshot.getFlags().get(0).toJson());     // country comes from the config's device properties
        assertEquals(10L, sdkParams.getValues().get("1"));
        assertEquals(4, new StateStore(file(new File(dir, "base")), platform, false).get().getRequest().getRevision());

        ShadowLooper.idleMainLooper();
        assertEquals("snapshot COMPUTED true [1]", seen.get(1));

        // forced participation takes experiment 2 whatever its targeting, and only it
        try {
            manager.recordEvent(config, "user", "{}", true, before, Collections.singleton(2L), context, null);
            fail();
        } catch (NullPointerException expected) {
        }
        snapshot = manager.getSnapshot();
        assertEquals(Collections.singleton("size"), snapshot.getVariables().keySet());
        assertTrue(snapshot.getFeatureVariables().isEmpty());
        assertEquals(Collections.singleton(2L), snapshot.getTrackedKeys());
        assertEquals(Collections.singleton("test2"), snapshot.getMatchedKeys());
    }
}
