/*
 * Tests pieces that work without a running manager. These are SamplingManager's choice of sampling
 * state, the variable registry behind ApptimizeVar, ValueCache's maps and their JSON round trip,
 * and ResultFactory's conversion of local samples into results. SamplingManager is static and is
 * re-initialized with a chosen instance id and source before each check. The registry is static
 * too, so clearRegistry empties it after every test so a variable registered here cannot satisfy a
 * later test's lookup.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sampling, the variable registry, the value cache and results from local samples. */
@RunWith(RobolectricTestRunner.class)
public class ExperimentValuesTest {
    @After
    public void clearRegistry() {
        VarRegistry.getRegistry().clear();
    }

    // The start's source: an SDK state that is enabled (a fresh one), or none.
    private static SamplingSource source(boolean forced, boolean enabled) {
        // When enabled is false the source gets no SDK state at all, rather than a disabled one.
        return new StartSamplingSource(forced,
                enabled ? new ConfigCache(RuntimeEnvironment.getApplication(), Apptimize.platform, true, false) : null);
    }

    // An instance id whose low 28 bits give the fraction the rollout rule compares.
    private static String uuidAt(double fraction) {
        // 268435455 is 2^28 − 1, the largest 28-bit value. For example, 0.5 gives (long)(0.5 ×
        // 268435455) = 134217727 in the low half, and the high half stays 0.
        long mask = 268435455L;
        return new UUID(0L, (long) (fraction * mask)).toString();
    }

    @Test
    public void samplingFollowsForcedSourceAndRolloutFraction() {
        // forced: the source decides
        SamplingManager.initialize(null, uuidAt(0.99), source(true, true));
        assertTrue(SamplingManager.isActive());
        assertFalse(SamplingManager.isEnabled());
        SamplingManager.initialize(null, uuidAt(0.0), source(true, false));
        assertEquals(SamplingState.DISABLED.getValue(), SamplingManager.getStateValue());

        // enabled source: ACTIVE below its fraction, ENABLED below that one's, PENDING above both
        double between = (SamplingState.ENABLED.getFraction() + SamplingState.ACTIVE.getFraction()) / 2;
        SamplingManager.initialize(null, uuidAt(between), source(false, true));
        assertEquals(SamplingState.ACTIVE.getValue(), SamplingManager.getStateValue());
        // At 0.0 the id is under both fractions, so the state is ENABLED and isActive is also
        // true.
        SamplingManager.initialize(null, uuidAt(0.0), source(false, true));
        assertTrue(SamplingManager.isEnabled());
        assertTrue(SamplingManager.isActive());
        SamplingManager.initialize(null, uuidAt(0.99), source(false, true));
        assertEquals(SamplingState.PENDING.getValue(), SamplingManager.getStateValue());
        assertFalse(SamplingManager.isActive());

        // disabled source: opted out inside the OPTED_OUT fraction, disabled outside
        SamplingManager.initialize(null, uuidAt(0.0), source(false, false));
        assertTrue(SamplingManager.isOptedOut());
        SamplingManager.initialize(null, uuidAt(0.99), source(false, false));
        assertEquals(SamplingState.DISABLED.getValue(), SamplingManager.getStateValue());

        // an id that is no UUID leaves sampling disabled
        SamplingManager.initialize(null, "not-a-uuid", source(true, true));
        assertFalse(SamplingManager.isActive());
        assertFalse(SamplingManager.isOptedOut());
    }

    @Test
    public void registeringTheSameVariableTwiceKeepsOne() {
        ApptimizeVar<String> first = ApptimizeVar.createString("greeting", "hi");
        // The same name and default return the instance already registered instead of a new one.
        assertSame(first, ApptimizeVar.createString("greeting", "hi"));
        // The list under the variable's key holds every registration for that name.
        List<ApptimizeVar<?>> greetings = VarRegistry.getRegistry().get(VarUtil.getKey(first));
        assertEquals(1, greetings.size());

        // another default for the same name is a second registration; null defaults are kept once
        ApptimizeVar<String> other = ApptimizeVar.createString("greeting", "hello");
        // The same list object grows, so registrations are added to it rather than replaced.
        assertEquals(2, greetings.size());
        assertSame(other, ApptimizeVar.createString("greeting", "hello"));
        ApptimizeVar<String> none = ApptimizeVar.createString("count", null);
        assertSame(none, ApptimizeVar.createString("count", null));

        // one name, another type: another variable, of that type
        ApptimizeVar<Integer> number = ApptimizeVar.createInteger("count", null);
        assertNotSame(none, number);
        assertEquals(ApptimizeVar.TYPE_INTEGER, VarUtil.getType(number));
        assertSame(number, ApptimizeVar.createInteger("count", null));
    }

    @Test
    public void valueCacheKeepsPendingValuesAndRoundTrips() throws Exception {
        ValueCache cache = new ValueCache();
        // Returns true for a new key. The repeat for key 1 returns false and keeps the first
        // values; its third argument, 100, is what the pending snapshot later shows for key 1.
        assertTrue(cache.putIfAbsent(1L, 7L, 100L));
        assertFalse(cache.putIfAbsent(1L, 8L, 200L));
        assertTrue(cache.contains(1L));
        assertTrue(cache.putIfAbsent(2L, 7L, 300L));

        // keeping {1, 3}: 3 gets the fallback, pending 2 is dropped; the same call again changes nothing
        assertTrue(cache.replaceKeys(new HashSet<Long>(Arrays.asList(1L, 3L)), 5L));
        assertFalse(cache.replaceKeys(new HashSet<Long>(Arrays.asList(1L, 3L)), 5L));
        Map<Long, Long> cached = new HashMap<Long, Long>();
        cached.put(1L, 5L);
        cached.put(3L, 5L);
        assertEquals(cached, cache.getCachedValues());
        Map<Long, Long> snapshot = cache.getPendingSnapshot();
        // Only key 1 remains pending, with 100; key 3 received no pending value.
        assertEquals(Collections.singletonMap(1L, 100L), snapshot);
        // a snapshot does not follow later changes
        cache.putIfAbsent(4L, 7L, 400L);
        assertEquals(Collections.singletonMap(1L, 100L), snapshot);

        // both maps are written and read under hidden keys that decode to "": the pending map,
        // written last, is what both maps read back
        JSONObject json = cache.toJson();
        ValueCache restored = ValueCache.fromJson(json);
        assertEquals(cache.getPendingSnapshot(), restored.getPendingSnapshot());
        assertEquals(cache.getPendingSnapshot(), restored.getCachedValues());
    }

    @Test
    public void resultsAreBuiltFromLocalSamples() throws Exception {
        // A text sample becomes a StringResult under the given key.
        List<ResultItem> text = ResultFactory.convertValue(new TextValue(1L, 0.0, "blue"), "color");
        StringResult string = (StringResult) text.get(0);
        assertEquals("color", string.getKey());
        assertEquals("blue", string.getValue());

        // A null sample value gives null rather than an empty list, for both optional text and int
        // samples.
        assertNull(ResultFactory.convertValue(new OptionalTextValue(1L, 0.0, null), "k"));
        assertEquals("x", ((TextResult) ResultFactory.convertValue(new OptionalTextValue(1L, 0.0, "x"), "k").get(0)).getValue());
        assertNull(ResultFactory.convertValue(new IntValue(1L, 0.0, null), "k"));
        assertEquals(3, ((IntResult) ResultFactory.convertValue(new IntValue(1L, 0.0, 3), "k").get(0)).getValue());
        assertEquals(2.5, ((DoubleResult) ResultFactory.convertValue(new DoubleValue(1L, 0.0, 2.5), "k").get(0)).getValue());
        // The nested list yields three results, the third of them a NodeResult.
        List<ResultItem> nodes = ResultFactory.convertValue(
                new ListValue(1L, 0.0, ListElement.toList(new JSONArray("[[1, 2], [3]]"))), "k");
        assertEquals(3, nodes.size());
        assertTrue(nodes.get(2) instanceof NodeResult);
        try {
            ResultFactory.convertValue(new OtherSample(), "k");
            fail();
        } catch (IllegalArgumentException expected) {
            // a sample of an unknown kind has no result
        }

        // a sample becomes a one-variant response keyed by its timestamp
        Map<String, ValueResult> values = new HashMap<String, ValueResult>();
        Map<String, Long> testIds = new HashMap<String, Long>();
        // The sample's first argument, 42, becomes the test id stored under the key mode.
        ResultFactory.putExperimentResult(new ResultRequest(new TextValue(42L, 0.0, "on"), "mode", null), values, testIds);
        assertEquals("on", values.get("mode").getValue());
        assertEquals(Long.valueOf(42L), testIds.get("mode"));
        // A null value adds nothing to values.
        ResultFactory.putExperimentResult(new ResultRequest(new IntValue(43L, 0.0, null), "none", null), values, testIds);
        assertFalse(values.containsKey("none"));
        Map<Long, ResultEntry> timed = new HashMap<Long, ResultEntry>();
        // putTimedResult keys the entry by the timestamp 42 and keeps the info string beside the
        // response.
        ResultFactory.putTimedResult(new ResultRequest(new TextValue(42L, 0.0, "on"), "mode", "info"), timed);
        Experiment response = timed.get(42L).response;
        assertEquals(Long.valueOf(42L), response.getTestId());
        assertEquals("mode", response.getTestName());
        assertEquals("info", timed.get(42L).info);

        // only the session's properties under the given keys that have a value result are collected
        PropertyHolder holder = new PropertyHolder(Arrays.asList(
                new PropertyEntry("a", new TextValue(1L, 0.0, "A")),
                new PropertyEntry("b", new IntValue(2L, 0.0, null)),
                new PropertyEntry("c", new TextValue(3L, 0.0, "C"))));
        // Only property a qualifies: b holds a null value, and c is not among the requested keys.
        SessionRecord session = new SessionRecord("app", "key", null, 0L, null,
                Collections.<Long>emptySet(), "device", true, holder);
        Map<String, ValueResult> collected = ResultFactory.collectMatchingValues(session,
                new HashSet<String>(Arrays.asList("a", "b")));
        assertEquals(Collections.singleton("a"), collected.keySet());
        assertEquals("A", collected.get("a").getValue());
    }

    // A sample of a kind ResultFactory does not know.
    private static final class OtherSample extends Sample {
        OtherSample() {
            super(1L, 0.0);
        }

        @Override
        protected String typeName() {
            return "other";
        }

        @Override
        protected void writeFields(JSONObject object) {
        }
    }
}
