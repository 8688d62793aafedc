/*
 * Checks TriggerCondition evaluation against one fixed EvalContext, building every rule by
 * reflection through its declared constructor. Evaluation is three-valued: true, false, or null
 * for unknown. Unknown covers missing attributes, strings that have no order, mismatched types and
 * bad regexes. AND, OR and NOT combine children so that null spreads unless a known child decides
 * the result (false for AND, true for OR). The static rule helper is package-visible and is also
 * used by StateManagerTest to build its targeting.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Targeting rules, built through their constructors (their JSON keys are hidden). */
@RunWith(RobolectricTestRunner.class)
public class TargetingTest {
    /**
     * One context is shared by every test; none of them modifies it.
     */
    private final EvalContext context = context();

    private static EvalContext context() {
        Map<String, Object> user = new HashMap<>();
        user.put("age", 30);
        user.put("country", "US");
        user.put("version", "1.10");
        user.put("tags", new HashSet<>(Arrays.asList("a", "b")));
        user.put("nested", Collections.singletonMap("plan", "pro"));
        // "gone" is present with a null value, unlike "missing", which is absent. The key checks
        // tell the two apart: HAS_KEY is true for "gone" and false for "missing".
        user.put("gone", null);
        // "country" is "US" in the user map but "FR" in the second map, so the country rules show
        // which map is read. "beta" and "installs" are the values that ContextKeyCondition and
        // AnalyticsValueSource resolve below.
        return new EvalContext(new SdkConfig(null), user, Collections.<String, Object>singletonMap("country", "FR"),
                Collections.singletonMap("beta", true), null, null, Collections.singletonMap("installs", 5), 7);
    }

    static TriggerCondition rule(OperatorType op, Criterion source, Object value) throws Exception {
        // The constructor is looked up by its exact parameter types and opened with setAccessible,
        // so a change to its signature breaks every test here with NoSuchMethodException.
        Constructor<TriggerCondition> c = TriggerCondition.class.getDeclaredConstructor(
                ValueType.class, Criterion.class, OperatorType.class, Object.class, Analytics.class);
        c.setAccessible(true);
        // The value type is derived from the operator through typeOf, and the Analytics argument
        // is null.
        return c.newInstance(TriggerCondition.typeOf(op), source, op, value, null);
    }

    /**
     * A null attribute is allowed; the key and operator checks pass their subject as the value
     * instead.
     */
    private Boolean eval(OperatorType op, String attribute, Object value) throws Exception {
        return rule(op, new NamedValueSource(attribute), value).evaluate(context);
    }

    @Test
    public void comparisonsAndRegexes() throws Exception {
        assertEquals(true, eval(OperatorType.GREATER_THAN, "age", 18));
        assertEquals(false, eval(OperatorType.LESS_THAN_OR_EQUAL, "age", 18));
        assertEquals(true, eval(OperatorType.EQUALS, "age", "30")); // numeric string compared as a number
        assertEquals(true, eval(OperatorType.EQUALS, "country", "us")); // user attribute wins over device, case ignored
        assertNull(eval(OperatorType.GREATER_THAN, "country", "US")); // plain strings have no order
        // "US" against the number 1.5 is a type mismatch, which gives unknown rather than false.
        assertNull(eval(OperatorType.EQUALS, "country", 1.5));
        // An attribute that is absent gives unknown, not false.
        assertNull(eval(OperatorType.EQUALS, "missing", 1));
        // "u." matches "US", so matching ignores case.
        assertEquals(true, eval(OperatorType.MATCHES_REGEX, "country", "u."));
        // "U" fails on "US" even though it occurs in it, so the whole value must match.
        assertEquals(false, eval(OperatorType.MATCHES_REGEX, "country", "U"));
        assertEquals(true, eval(OperatorType.NOT_MATCHES_REGEX, "country", "F.*"));
        // "(" is not a valid pattern, which gives unknown instead of an exception.
        assertNull(eval(OperatorType.MATCHES_REGEX, "country", "("));
    }

    @Test
    public void listsAndSets() throws Exception {
        // Mixed element types are allowed: 30 matches and "x" does not make the result unknown.
        assertEquals(true, eval(OperatorType.IN_LIST, "age", Arrays.<Object>asList("x", 30)));
        assertEquals(false, eval(OperatorType.IN_LIST, "country", Arrays.<Object>asList("DE", "FR")));
        assertEquals(true, eval(OperatorType.NOT_IN_LIST, "country", Arrays.<Object>asList("DE")));
        // No element matches "US", and the null entry turns that non-match into unknown.
        assertNull(eval(OperatorType.IN_LIST, "country", Arrays.<Object>asList("DE", null)));
        // {a, b} and {b, z} share "b", so the result is true.
        assertEquals(true, eval(OperatorType.INTERSECTS, "tags", new HashSet<>(Arrays.asList("b", "z"))));
        assertEquals(false, eval(OperatorType.INTERSECTS, "tags", Collections.singleton("z")));
        // equal value maps are one element of a hash set
        Map<String, Object> plan = Collections.<String, Object>singletonMap("plan", "pro");
        // ValueMap equality and hash follow the wrapped map's contents, not the instance.
        assertEquals(1, new HashSet<>(Arrays.asList(new ValueMap(plan), new ValueMap(plan))).size());
    }

    @Test
    public void logicalOperatorsPropagateUnknown() throws Exception {
        TriggerCondition yes = rule(OperatorType.EQUALS, new NamedValueSource("age"), 30);
        TriggerCondition no = rule(OperatorType.EQUALS, new NamedValueSource("age"), 31);
        TriggerCondition unknown = rule(OperatorType.EQUALS, new NamedValueSource("missing"), 1);
        // AND of true and false is false.
        assertEquals(false, rule(OperatorType.AND, null, Arrays.asList(yes, no)).evaluate(context));
        // AND of true and unknown stays unknown.
        assertNull(rule(OperatorType.AND, null, Arrays.asList(yes, unknown)).evaluate(context));
        // A true child makes OR true even when an unknown child comes first.
        assertEquals(true, rule(OperatorType.OR, null, Arrays.asList(unknown, yes)).evaluate(context));
        assertNull(rule(OperatorType.OR, null, Arrays.asList(no, unknown)).evaluate(context));
        assertEquals(false, rule(OperatorType.NOT, null, Collections.singletonList(yes)).evaluate(context));
        // NOT with two children is unknown; it needs exactly one child.
        assertNull(rule(OperatorType.NOT, null, Arrays.asList(yes, no)).evaluate(context));
        assertEquals(true, rule(OperatorType.RESULT_IS_NULL, null, Collections.singletonList(unknown)).evaluate(context));
        // A false result is still a non-null result, so this is true.
        assertEquals(true, rule(OperatorType.RESULT_IS_NOT_NULL, null, Collections.singletonList(no)).evaluate(context));
        // a child that failed to parse is kept as null: it has no keys to look up
        assertEquals(Collections.emptySet(), rule(OperatorType.AND, null, Arrays.asList(null, yes)).getKeys(context));
    }

    @Test
    public void keyAndNullChecks() throws Exception {
        // With no source, the value names the key to look for among the context's attributes.
        assertEquals(true, eval(OperatorType.HAS_KEY, null, "gone"));
        assertEquals(false, eval(OperatorType.HAS_KEY, null, "missing"));
        assertEquals(true, eval(OperatorType.VALUE_IS_NULL, null, "gone"));
        assertEquals(true, eval(OperatorType.VALUE_IS_NOT_NULL, null, "age"));
        // The value is checked against the OperatorType names: INTERSECTS is one of them and LIKE
        // is not.
        assertEquals(true, eval(OperatorType.IS_KNOWN_OPERATOR, null, "INTERSECTS"));
        assertEquals(true, eval(OperatorType.IS_UNKNOWN_OPERATOR, null, "LIKE"));
    }

    @Test
    public void valueSourcesAndHiddenStrings() throws Exception {
        // The dotted path walks into the nested map, from "nested" to "plan".
        assertEquals("pro", new PathValueSource("nested.plan").resolve(context));
        assertEquals(5, new AnalyticsValueSource("installs", null).resolve(context));
        assertEquals(true, new ContextKeyCondition("beta").resolve(context));
        // This reads the user map's "US", not the second map's "FR".
        assertEquals("US", new AttributeKeyCondition("country").resolve(context));
        // the version pattern is a hidden "", so version comparisons are unknown; a rule read
        // from JSON finds its operator under a hidden key, so it is unknown too
        assertNull(rule(OperatorType.GREATER_THAN, new ExpressionValueSource("version"), "1.9").evaluate(context));
        assertNull(TriggerCondition.fromJson(new JSONObject(), null).evaluate(context));
    }
}
