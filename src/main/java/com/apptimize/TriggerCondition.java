/*
 * Parses, serializes and evaluates a tree of targeting conditions read from JSON. fromJson chooses
 * a value source from the JSON, looks up the operator's value kind in the static operatorTypes
 * table, and reads the operand in the matching shape: nested conditions, a list, a set of strings,
 * a map or a scalar. evaluate dispatches on that kind. Scalar, list, set and map conditions
 * resolve data through the EvalContext and compare it with the operand, compound conditions
 * combine their children's results, and attribute conditions query the context's attributes.
 * Results are three-valued, with null meaning undecided, and the combinators pass null through.
 * getKeys walks the same tree to build URLs from the context's templates, and toJson writes the
 * tree back out.
 */
package com.apptimize;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The private constructor sets every field, and no other code here reassigns them, so an instance
 * does not change after fromJson builds it. equals and hashCode are not overridden, so the sets
 * built below compare conditions by identity.
 */
public class TriggerCondition {
    static final String LOG_TAG;
    /**
     * Decides two things for each operator: how fromJson reads the operand and which evaluate
     * branch runs. typeOf maps operators missing from this table to ValueType.UNKNOWN.
     */
    private static final Map<OperatorType, ValueType> operatorTypes;
    /**
     * Used only by compareVersions. Each match it finds goes to Integer.parseInt, so a match that
     * is not a decimal int throws NumberFormatException, which compareStrings catches.
     */
    private static final Pattern versionPattern;
    private Analytics analytics;
    /**
     * Derived from operator by typeOf when the condition is parsed, never read directly from JSON.
     */
    private ValueType valueType;
    /**
     * Null when the JSON names no source. Scalar, list, map and set evaluation then logs an error
     * and returns null.
     */
    private Criterion valueProvider;
    private OperatorType operator;
    /**
     * The shape depends on valueType: an unmodifiable List of child conditions for COMPOUND, a
     * List of String, Number or null for LIST, a Set of String for SET, a Map for MAP, and a
     * String or Number for SCALAR and ATTRIBUTE. It is null when the operand was absent.
     */
    private Object value;
    /**
     * A table of 90 text constants, filled once by the static initializer. It is indexed
     * throughout as JSON keys and log message parts.
     */
    static final String[] strings;

    /**
     * Package-level access to lookupValue. It gives null both when the key is absent and when the
     * attribute getter throws.
     */
    static Object attributeValue(String key, AttributeLookup attributes) {
        return lookupValue(key, attributes);
    }

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        String[] tmp = new String[90];
        // encoded must have at least tmp's 90 entries, or this loop throws
        // ArrayIndexOutOfBoundsException during class initialization.
        for (int index = 0; index < tmp.length; index++) {
            tmp[index] = decode(encoded[index]);
        }
        // The field is assigned only after every entry is decoded, so no code can see a partly
        // filled table.
        strings = tmp;
        LOG_TAG = TriggerCondition.class.getSimpleName();
        // typeOf reads this table, so it must be complete before any condition is parsed. The
        // static initializer guarantees that ordering.
        operatorTypes = new HashMap<>();
        operatorTypes.put(OperatorType.EQUALS, ValueType.SCALAR);
        operatorTypes.put(OperatorType.NOT_EQUALS, ValueType.SCALAR);
        operatorTypes.put(OperatorType.MATCHES_REGEX, ValueType.SCALAR);
        operatorTypes.put(OperatorType.NOT_MATCHES_REGEX, ValueType.SCALAR);
        operatorTypes.put(OperatorType.GREATER_THAN, ValueType.SCALAR);
        operatorTypes.put(OperatorType.GREATER_THAN_OR_EQUAL, ValueType.SCALAR);
        operatorTypes.put(OperatorType.LESS_THAN, ValueType.SCALAR);
        operatorTypes.put(OperatorType.LESS_THAN_OR_EQUAL, ValueType.SCALAR);
        operatorTypes.put(OperatorType.IS_TRUE, ValueType.SCALAR);
        operatorTypes.put(OperatorType.MAP_MATCH, ValueType.MAP);
        operatorTypes.put(OperatorType.IN_LIST, ValueType.LIST);
        operatorTypes.put(OperatorType.NOT_IN_LIST, ValueType.LIST);
        operatorTypes.put(OperatorType.INTERSECTS, ValueType.SET);
        operatorTypes.put(OperatorType.AND, ValueType.COMPOUND);
        operatorTypes.put(OperatorType.OR, ValueType.COMPOUND);
        operatorTypes.put(OperatorType.NOT, ValueType.COMPOUND);
        operatorTypes.put(OperatorType.RESULT_IS_NULL, ValueType.COMPOUND);
        operatorTypes.put(OperatorType.RESULT_IS_NOT_NULL, ValueType.COMPOUND);
        operatorTypes.put(OperatorType.VALUE_IS_NULL, ValueType.ATTRIBUTE);
        operatorTypes.put(OperatorType.VALUE_IS_NOT_NULL, ValueType.ATTRIBUTE);
        operatorTypes.put(OperatorType.HAS_KEY, ValueType.ATTRIBUTE);
        operatorTypes.put(OperatorType.NOT_HAS_KEY, ValueType.ATTRIBUTE);
        operatorTypes.put(OperatorType.IS_KNOWN_OPERATOR, ValueType.ATTRIBUTE);
        operatorTypes.put(OperatorType.IS_UNKNOWN_OPERATOR, ValueType.ATTRIBUTE);
        versionPattern = Pattern.compile(decode(""));
    }

    // XORs each character with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key depends on the character's position modulo 5. For example, index 7 gives 7 %
            // 5 = 2 and key 61, so the same character decodes differently at different positions.
            // XOR is its own inverse, so decoding a result again restores the input.
            switch (index % 5) {
                case 0:
                    key = 11;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // intern returns the canonical instance, so equal decoded texts share one String object.
        return new String(chars).intern();
    }

    private TriggerCondition(ValueType valueType, Criterion valueProvider, OperatorType operator, Object value, Analytics analytics) {
        this.valueType = valueType;
        this.valueProvider = valueProvider;
        this.operator = operator;
        this.value = value;
        this.analytics = analytics;
    }

    /**
     * Checks five source keys in a fixed order, and each one found replaces the source chosen
     * before it. If more than one is present, the JSONException is thrown only after the operand
     * has been parsed.
     */
    public static TriggerCondition fromJson(JSONObject valueJson, Analytics analytics) {
        try {
            Criterion valueProvider = null;
            String namedKey = valueJson.optString(strings[40], null);
            if (namedKey != null) {
                valueProvider = new NamedValueSource(namedKey);
            }
            String pathKey = valueJson.optString(strings[46], null);
            if (pathKey != null) {
                valueProvider = new PathValueSource(pathKey);
            }
            String expressionKey = valueJson.optString(strings[43], null);
            if (expressionKey != null) {
                valueProvider = new ExpressionValueSource(expressionKey);
            }
            String analyticsKey = valueJson.optString(strings[37], null);
            if (analyticsKey != null) {
                valueProvider = new AnalyticsValueSource(analyticsKey, analytics);
            }
            String urlKey = valueJson.optString(strings[48], null);
            if (urlKey != null) {
                valueProvider = new KeyValueSource(urlKey);
            }
            // typeOf sends any operator missing from the table to UNKNOWN, and that lands in the
            // final else branch below.
            OperatorType operator = parseOperator(valueJson.optString(strings[41]));
            ValueType valueType = typeOf(operator);
            Object value;
            if (valueType == ValueType.COMPOUND) {
                JSONArray array = valueJson.optJSONArray(strings[47]);
                if (array == null) {
                    value = null;
                } else {
                    // A child that fails to parse keeps its position as a null entry. NOT and the
                    // RESULT_IS_NULL pair therefore still see the list length the JSON gave, and
                    // AND and OR treat the entry as undecided.
                    List<TriggerCondition> conditions = new ArrayList<>();
                    for (int index = 0; index != array.length(); index++) {
                        try {
                            conditions.add(fromJson(array.getJSONObject(index), analytics));
                        } catch (Exception e) {
                            // an unparseable child is kept as a null entry
                            conditions.add(null);
                        }
                    }
                    value = Collections.unmodifiableList(conditions);
                }
            } else if (valueType == ValueType.LIST) {
                // Elements other than String or Number, such as booleans, nested arrays or
                // objects, become null. For example, ["a", true, 3] is stored as ["a", null, 3]. A
                // null entry later makes evaluateList undecided unless some element matches.
                JSONArray array = valueJson.optJSONArray(strings[38]);
                if (array == null) {
                    value = null;
                } else {
                    List<Object> values = new ArrayList<>();
                    for (int index = 0; index != array.length(); index++) {
                        if (array.isNull(index)) {
                            values.add(null);
                        } else {
                            Object element = array.get(index);
                            if (element instanceof String || element instanceof Number) {
                                values.add(array.get(index));
                            } else {
                                values.add(null);
                            }
                        }
                    }
                    value = Collections.unmodifiableList(values);
                }
            } else if (valueType == ValueType.SET && operator == OperatorType.INTERSECTS) {
                JSONArray array = valueJson.optJSONArray(strings[50]);
                if (array == null) {
                    value = null;
                } else {
                    // Numbers are stored through toString, so 3 becomes "3" and 3.0 becomes "3.0",
                    // and those two do not match each other later. The HashSet also collapses
                    // duplicates.
                    Set<String> values = new HashSet<>();
                    for (int index = 0; index != array.length(); index++) {
                        if (array.isNull(index)) {
                            values.add(null);
                        } else {
                            Object element = array.get(index);
                            if (element instanceof String) {
                                values.add((String) array.get(index));
                            } else if (element instanceof Integer || element instanceof Number) {
                                values.add(array.get(index).toString());
                            } else {
                                values.add(null);
                            }
                        }
                    }
                    value = Collections.unmodifiableSet(values);
                }
            } else if (valueType == ValueType.MAP && operator == OperatorType.MAP_MATCH) {
                JSONObject mapJson = valueJson.optJSONObject(strings[42]);
                if (mapJson == null) {
                    value = null;
                } else {
                    // The JSON object is converted by JsonMaps.toMap and passed through
                    // DeviceIdentity.filterValuesOfType with String.class before it is wrapped
                    // read-only.
                    value = Collections.unmodifiableMap(DeviceIdentity.filterValuesOfType(JsonMaps.toMap(mapJson), String.class));
                }
            } else if (valueType == ValueType.SCALAR || valueType == ValueType.ATTRIBUTE) {
                if (valueJson.isNull(strings[51])) {
                    value = null;
                } else {
                    value = valueJson.get(strings[44]);
                    // Operands other than String or Number, such as booleans, arrays and objects,
                    // are reduced to null.
                    if (!(value instanceof String || value instanceof Number)) {
                        value = null;
                    }
                }
            } else {
                // Reached only for ValueType.UNKNOWN, where the raw operand is kept as read.
                ApptimizeLog.logInfo(LOG_TAG, strings[45]);
                value = valueJson.opt(strings[49]);
            }
            // At this point valueProvider holds the last source found. The count rejects any
            // combination of two or more source keys, even when the operand itself parsed cleanly.
            if (DeviceIdentity.countNonNull(namedKey, pathKey, expressionKey, analyticsKey, urlKey) > 1) {
                throw new JSONException(strings[39]);
            }
            return new TriggerCondition(valueType, valueProvider, operator, value, analytics);
        } catch (Throwable thrown) {
            // JSON exceptions, including the one thrown for multiple sources, reach the caller
            // unchanged even though they are not declared.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Mirrors fromJson's layout. The source writes its own key, the operator is always written,
     * and the operand is omitted when it is null.
     */
    public JSONObject toJson() {
        try {
            JSONObject valueJson = new JSONObject();
            if (valueProvider != null) {
                valueProvider.writeTo(valueJson);
            }
            valueJson.put(strings[31], operatorName(operator));
            if (value != null) {
                if (valueType == ValueType.COMPOUND) {
                    List<TriggerCondition> conditions = (List<TriggerCondition>) value;
                    JSONArray values = new JSONArray();
                    for (TriggerCondition condition : conditions) {
                        if (condition == null) {
                            // A null child is written as JSON null. fromJson reads it back as a
                            // null entry, because getJSONObject fails on it and that failure is
                            // caught.
                            values.put(JSONObject.NULL);
                        } else {
                            values.put(condition.toJson());
                        }
                    }
                    valueJson.put(strings[29], values);
                } else if (valueType == ValueType.LIST) {
                    List valueList = (List) value;
                    JSONArray values = new JSONArray();
                    for (Object element : valueList) {
                        values.put(element);
                    }
                    valueJson.put(strings[30], values);
                } else if (valueType == ValueType.SET) {
                    Set valueSet = (Set) value;
                    JSONArray values = new JSONArray();
                    for (Object element : valueSet) {
                        values.put(element);
                    }
                    valueJson.put(strings[28], values);
                } else if (valueType == ValueType.MAP && operator == OperatorType.MAP_MATCH) {
                    Map valueMap = (Map) value;
                    // The map is written through the JSONObject map constructor.
                    valueJson.put(strings[27], new JSONObject(valueMap));
                } else {
                    // SCALAR, ATTRIBUTE and UNKNOWN operands are written as they are.
                    valueJson.put(strings[26], value);
                }
            }
            return valueJson;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The list and each of its elements must be non-null, since every element has toJson called on
     * it.
     */
    public static JSONArray toJsonArray(List<TriggerCondition> conditions) {
        JSONArray arrayJson = new JSONArray();
        for (TriggerCondition condition : conditions) {
            arrayJson.put(condition.toJson());
        }
        return arrayJson;
    }

    /**
     * Only SCALAR and LIST conditions are written. Any other kind returns null, which
     * toJsonArrayWithContext skips. resolveValue dereferences valueProvider, so a condition of
     * these kinds needs a source here.
     */
    public JSONObject toJsonWithContext(EvalContext context) {
        try {
            if (valueType != ValueType.SCALAR && valueType != ValueType.LIST) {
                return null;
            }
            JSONObject json = toJson();
            // With org.json, putting a null value removes the key, so an unresolved value leaves
            // this field out.
            json.put(strings[75], resolveValue(context));
            return json;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Keeps only conditions that evaluate to true. Both false and undecided results are excluded.
     */
    public static Set<TriggerCondition> filterMatching(List<TriggerCondition> conditions, EvalContext context) {
        Set<TriggerCondition> out = new HashSet<>();
        for (TriggerCondition condition : conditions) {
            Boolean result = condition.evaluate(context);
            if (result != null && result.booleanValue()) {
                out.add(condition);
            }
        }
        return out;
    }

    /**
     * The complement of filterMatching: the result holds both false and undecided conditions. Each
     * condition is evaluated once, inside filterMatching.
     */
    public static Set<TriggerCondition> filterNotMatching(List<TriggerCondition> conditions, EvalContext context) {
        Set<TriggerCondition> notMatching = new HashSet<>(conditions);
        notMatching.removeAll(filterMatching(conditions, context));
        return notMatching;
    }

    public static JSONArray toJsonArrayWithContext(Collection<TriggerCondition> conditions, EvalContext context) {
        JSONArray out = new JSONArray();
        for (TriggerCondition condition : conditions) {
            JSONObject json = condition.toJsonWithContext(context);
            if (json != null) {
                out.put(json);
            }
        }
        return out;
    }

    /**
     * The result is Boolean.TRUE, Boolean.FALSE or null. Null means the condition could not be
     * decided, for example because it has no source, its data did not resolve, or its operand is
     * missing.
     */
    public Boolean evaluate(EvalContext context) {
        if (valueType == ValueType.UNKNOWN) {
            ApptimizeLog.logInfo(LOG_TAG, strings[68]);
            return null;
        } else if (valueType == ValueType.SCALAR || valueType == ValueType.LIST || valueType == ValueType.MAP || valueType == ValueType.SET) {
            if (valueProvider == null) {
                ApptimizeLog.logError(LOG_TAG, strings[69]);
                return null;
            }
            // Read before the value is resolved. It selects version-style comparison over
            // case-insensitive equality in compareStrings and compareValues.
            boolean isDeferred = valueProvider.isDeferred(context);
            Object data = resolveValue(context);
            // Unresolved data ends evaluation as undecided before any operator is looked at.
            if (data == null) {
                return null;
            }
            if (valueType == ValueType.SCALAR) {
                return evaluateSingle(data, isDeferred);
            }
            if (valueType == ValueType.LIST) {
                return evaluateList(data, isDeferred);
            }
            if (valueType == ValueType.SET) {
                return evaluateSet(data);
            }
            // Only MAP is left at this point.
            return evaluateMap(data);
        } else if (valueType == ValueType.COMPOUND) {
            return evaluateAll(context);
        } else {
            if (valueType == ValueType.ATTRIBUTE) {
                // Attribute conditions ignore valueProvider. The operand string itself is the
                // attribute key, or for the operator checks, the text being tested.
                return evaluateStringOp(context.getAttributes());
            }
            // Reached for any value kind not handled above.
            ApptimizeLog.logError(LOG_TAG, strings[70] + valueType);
            return null;
        }
    }

    private Boolean evaluateSingle(Object data, boolean isDeferred) {
        if (valueType != ValueType.SCALAR) {
            throw new IllegalStateException();
        } else if (data == null) {
            ApptimizeLog.logInfo(LOG_TAG, strings[71]);
            return null;
        } else {
            // data is non-null here because evaluate has already returned null for unresolved
            // data.
            return compareValues(data, operator, value, isDeferred);
        }
    }

    /**
     * Numbers and strings are coerced toward each other before comparing. For example, actual 5
     * with expected "5.0" turns the operand into Double 5.0, then compareDoubles gives delta 0 and
     * EQUALS is true. Actual "abc" with expected 3 fails to parse and stays a String, so the type
     * mismatch is logged and the result is null.
     */
    private static Boolean compareValues(Object actual, OperatorType operatorType, Object expected, boolean isDeferred) {
        if (actual == null) {
            return null;
        }
        if (actual instanceof Number && expected instanceof String) {
            try {
                expected = Double.valueOf((String) expected);
            } catch (NumberFormatException e) {
                // a non-numeric operand stays a string
            }
        }
        if (actual instanceof String && expected instanceof Number) {
            try {
                actual = Double.valueOf((String) actual);
            } catch (NumberFormatException e) {
                // a non-numeric value stays a string
            }
        }
        if (actual instanceof String) {
            if (expected == null) {
                ApptimizeLog.logWarning(LOG_TAG, strings[4]);
                return null;
            }
            if (!(expected instanceof String)) {
                ApptimizeLog.logWarning(LOG_TAG, strings[1] + expected + strings[9] + expected.getClass() + strings[2]);
                return null;
            }
            return compareStrings((String) actual, operatorType, (String) expected, isDeferred);
        }
        if (actual instanceof Number) {
            if (expected == null) {
                ApptimizeLog.logWarning(LOG_TAG, strings[10]);
                return null;
            }
            if (!(expected instanceof Number)) {
                ApptimizeLog.logWarning(LOG_TAG, strings[6] + expected + strings[3] + expected.getClass() + strings[0]);
                return null;
            }
            return compareDoubles(((Number) actual).doubleValue(), operatorType, ((Number) expected).doubleValue());
        }
        // A Boolean value tested with IS_TRUE and no operand yields the value itself.
        if (actual instanceof Boolean && expected == null && operatorType == OperatorType.IS_TRUE) {
            return (Boolean) actual;
        }
        if (!(actual instanceof Boolean) || !(expected instanceof String)) {
            return null;
        }
        // A Boolean value compared with a String operand needs that operand to equal one of two
        // fixed constants. Any other string is logged and undecided.
        boolean rhs;
        if (expected.equals(strings[5])) {
            rhs = true;
        } else if (expected.equals(strings[8])) {
            rhs = false;
        } else {
            ApptimizeLog.logWarning(LOG_TAG, strings[7] + expected);
            return null;
        }
        return compareBooleans(((Boolean) actual).booleanValue(), operatorType, rhs);
    }

    /**
     * Only EQUALS is supported for booleans. Every other operator logs a warning and returns null.
     */
    private static Boolean compareBooleans(boolean lhs, OperatorType operatorType, boolean rhs) {
        ApptimizeLog.logForcedVerbose(LOG_TAG, strings[54] + operatorName(operatorType) + strings[53] + lhs + strings[52] + rhs);
        if (operatorType != OperatorType.EQUALS) {
            ApptimizeLog.logWarning(LOG_TAG, strings[55] + operatorType);
            return null;
        }
        return lhs == rhs;
    }

    private static Boolean compareDoubles(double lhs, OperatorType operatorType, double rhs) {
        ApptimizeLog.logForcedVerbose(LOG_TAG, strings[15] + operatorName(operatorType) + strings[16] + lhs + strings[14] + rhs);
        // Every comparison allows a tolerance of epsilon. With lhs 1.000000001 and rhs 1, delta is
        // 1e-9: EQUALS is true, GREATER_THAN is false because delta <= epsilon, and
        // GREATER_THAN_OR_EQUAL is true because delta > -epsilon. Operators with no numeric
        // meaning return null.
        double delta = lhs - rhs;
        // tolerance for floating-point equality
        double epsilon = 1.0E-8d;
        if (operatorType == OperatorType.EQUALS) {
            if (Math.abs(delta) >= epsilon) {
                return false;
            }
            return true;
        } else if (operatorType == OperatorType.NOT_EQUALS) {
            if (Math.abs(delta) <= epsilon) {
                return false;
            }
            return true;
        } else if (operatorType == OperatorType.GREATER_THAN) {
            if (delta <= epsilon) {
                return false;
            }
            return true;
        } else if (operatorType == OperatorType.GREATER_THAN_OR_EQUAL) {
            if (delta <= (-epsilon)) {
                return false;
            }
            return true;
        } else if (operatorType == OperatorType.LESS_THAN) {
            if (delta >= (-epsilon)) {
                return false;
            }
            return true;
        } else if (operatorType != OperatorType.LESS_THAN_OR_EQUAL) {
            return null;
        } else {
            if (delta >= epsilon) {
                return false;
            }
            return true;
        }
    }

    /**
     * The regex operators behave the same whether or not the value is deferred. Otherwise,
     * non-deferred values support only case-insensitive EQUALS and NOT_EQUALS, and deferred values
     * are compared as versions with all six ordering operators.
     */
    private static Boolean compareStrings(String lhs, OperatorType operatorType, String rhs, boolean isDeferred) {
        ApptimizeLog.logForcedVerbose(LOG_TAG, strings[89] + operatorName(operatorType) + strings[88] + lhs + strings[86] + rhs);
        if (operatorType == OperatorType.MATCHES_REGEX) {
            return matchesRegex(lhs, rhs);
        }
        if (operatorType == OperatorType.NOT_MATCHES_REGEX) {
            Boolean matches = matchesRegex(lhs, rhs);
            if (matches == null) {
                return null;
            }
            return Boolean.valueOf(!matches.booleanValue());
        } else if (!isDeferred) {
            if (operatorType == OperatorType.EQUALS) {
                // toLowerCase uses the default locale, so "ABC" equals "abc".
                if (!lhs.toLowerCase().equals(rhs.toLowerCase())) {
                    return false;
                }
                return true;
            } else if (operatorType == OperatorType.NOT_EQUALS) {
                if (!lhs.toLowerCase().equals(rhs.toLowerCase())) {
                    return true;
                }
                return false;
            } else {
                return null;
            }
        } else {
            // For example, if compareVersions finds the components 1 and 10 on the left and 1 and
            // 9 on the right, it returns 1, so GREATER_THAN is true even though "1.10" sorts
            // before "1.9" as text.
            try {
                if (operatorType == OperatorType.EQUALS) {
                    if (compareVersions(lhs, rhs) != 0) {
                        return false;
                    }
                    return true;
                } else if (operatorType == OperatorType.NOT_EQUALS) {
                    if (compareVersions(lhs, rhs) == 0) {
                        return false;
                    }
                    return true;
                } else if (operatorType == OperatorType.GREATER_THAN) {
                    if (compareVersions(lhs, rhs) > 0) {
                        return true;
                    }
                    return false;
                } else if (operatorType == OperatorType.GREATER_THAN_OR_EQUAL) {
                    if (compareVersions(lhs, rhs) >= 0) {
                        return true;
                    }
                    return false;
                } else if (operatorType == OperatorType.LESS_THAN) {
                    if (compareVersions(lhs, rhs) < 0) {
                        return true;
                    }
                    return false;
                } else if (operatorType != OperatorType.LESS_THAN_OR_EQUAL) {
                    return null;
                } else {
                    if (compareVersions(lhs, rhs) > 0) {
                        return false;
                    }
                    return true;
                }
            } catch (NumberFormatException e) {
                // A component too large for an int makes Integer.parseInt throw, and the
                // comparison becomes undecided.
                ApptimizeLog.logErrorWithThrowable(LOG_TAG, strings[87], e);
                return null;
            }
        }
    }

    /**
     * matches() requires the whole value to match, ignoring case. So "Beta" matches the pattern
     * "b.*" but not "et". The pattern is compiled on every call, and an invalid pattern gives
     * null.
     */
    private static Boolean matchesRegex(String value, String pattern) {
        try {
            Pattern compiled = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            return Boolean.valueOf(compiled.matcher(value).matches());
        } catch (PatternSyntaxException e) {
            ApptimizeLog.logForcedError(LOG_TAG, strings[19] + pattern);
            return null;
        }
    }

    /**
     * Recurses through compound children and skips null entries. Every other condition contributes
     * its resolved key, and only non-empty keys are added.
     */
    private void collectKeys(Set<String> keysToLookup, EvalContext context) {
        if (value != null && valueType == ValueType.COMPOUND) {
            for (TriggerCondition condition : (List<TriggerCondition>) value) {
                if (condition != null) {
                    condition.collectKeys(keysToLookup, context);
                }
            }
            return;
        }
        String key = resolveKey(context);
        if (key != null && "".compareTo(key) != 0) {
            keysToLookup.add(key);
        }
    }

    /**
     * Only KeyValueSource conditions have a key. A template name missing from the metadata's URL
     * templates throws ApiException, so getKeys fails for the whole tree.
     */
    private String resolveKey(EvalContext context) {
        try {
            if (!(valueProvider instanceof KeyValueSource)) {
                return null;
            }
            String keyName = KeyValueSource.getKey((KeyValueSource) valueProvider);
            String key = keyName == null ? null : (String) context.getMetadata().getUrlTemplates().get(keyName);
            if (key == null) {
                throw new ApiException(strings[67]);
            }
            return buildUrl(key, context.getParameters(), context.getAppKeyId());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Fills placeholders from parameters, then appends the app key id as a query parameter. The
     * result is null if any placeholder has no parameter value.
     */
    public static String buildUrl(String baseURL, Map<String, Object> parameters, int appKeyId) {
        try {
            String substituted = substituteParams(baseURL, parameters);
            if (substituted == null) {
                return null;
            }
            URL url = appendQuery(new URL(substituted), strings[64], Integer.toString(appKeyId));
            return url.toString();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Each pass replaces one placeholder with the URL-encoded value named by the pattern's first
     * group. URLEncoder turns a space into '+', so "a b" is inserted as "a+b". A placeholder whose
     * name maps to nothing or to null makes the whole result null.
     */
    static String substituteParams(String url, Map<String, Object> parameters) {
        try {
            Pattern placeholder = Pattern.compile(strings[57]);
            String result = url;
            Matcher matcher = placeholder.matcher(result);
            while (matcher.find()) {
                Object value = parameters.get(matcher.group(1));
                if (value == null) {
                    return null;
                }
                String encodedValue = URLEncoder.encode(value.toString(), strings[56]);
                // replaceFirst leaves the text before the match unchanged, so matcher.start(0) is
                // also the placeholder's position in the new result.
                result = matcher.replaceFirst(encodedValue);
                // continue searching after the inserted value
                int searchStart = matcher.start(0) + encodedValue.length();
                matcher = placeholder.matcher(result);
                matcher.region(searchStart, result.length());
            }
            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    static URL appendQuery(URL url, String keyName, String value) {
        try {
            String query = url.getQuery();
            String separator = (query != null && query.length() != 0) ? "" : "";
            // Both the name and the value are URL-encoded, with the charset taken from the string
            // table. The new URL is built by appending to the full string form of the old one.
            String newQuery = separator + URLEncoder.encode(keyName.toString(), strings[20]) + "" + URLEncoder.encode(value.toString(), strings[21]);
            return new URL(url.toString() + newQuery);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds a fresh set on each call. It can throw through resolveKey when a template is missing.
     */
    public Set<String> getKeys(EvalContext context) {
        Set<String> keysToLookup = new HashSet<>();
        collectKeys(keysToLookup, context);
        return keysToLookup;
    }

    /**
     * Returns only -1, 0 or 1. The loop runs until both matchers are exhausted and stops at the
     * first unequal pair of components.
     */
    static int compareVersions(String lhs, String rhs) {
        Matcher lhsMatcher = versionPattern.matcher(lhs);
        Matcher rhsMatcher = versionPattern.matcher(rhs);
        boolean inLHS = true;
        boolean inRHS = true;
        // compares numeric components pairwise; a missing component counts as 0
        while (inLHS || inRHS) {
            int lhsNum = 0;
            inLHS = lhsMatcher.find();
            if (inLHS) {
                lhsNum = Integer.parseInt(lhsMatcher.group());
            }
            int rhsNum = 0;
            inRHS = rhsMatcher.find();
            if (inRHS) {
                rhsNum = Integer.parseInt(rhsMatcher.group());
            }
            if (lhsNum < rhsNum) {
                return -1;
            }
            if (lhsNum > rhsNum) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Tries exact equals first, then compareValues with EQUALS, so numeric text can match a
     * number. For example, data "5" against [null, 5] becomes undecided at null, then matches 5
     * through coercion and returns TRUE. Data "x" against [null, "y"] stays undecided and returns
     * null.
     */
    private Boolean evaluateList(Object data, boolean isDeferred) {
        if (valueType != ValueType.LIST) {
            throw new IllegalStateException();
        } else if (value == null) {
            return null;
        } else {
            List listValue = (List) value;
            if (data == null) {
                ApptimizeLog.logInfo(LOG_TAG, strings[82]);
                return null;
            }
            ApptimizeLog.logForcedVerbose(LOG_TAG, strings[85] + operatorName(operator) + strings[83] + data + strings[78] + listValue);
            Boolean matchesAny = Boolean.FALSE;
            for (Object element : listValue) {
                if (element == null) {
                    // A null element leaves the result undecided unless a later element matches. A
                    // match found earlier has already ended the loop.
                    matchesAny = null;
                    ApptimizeLog.logForcedVerbose(LOG_TAG, strings[79] + data + strings[81]);
                } else {
                    if (data.equals(element)) {
                        matchesAny = Boolean.TRUE;
                        ApptimizeLog.logForcedVerbose(LOG_TAG, strings[84] + data + strings[80] + element);
                        break;
                    }
                    Boolean result = compareValues(data, OperatorType.EQUALS, element, isDeferred);
                    if (result == null) {
                        matchesAny = null;
                    } else if (result.booleanValue()) {
                        matchesAny = Boolean.TRUE;
                        break;
                    }
                }
            }
            if (matchesAny == null) {
                return null;
            }
            if (operator == OperatorType.NOT_IN_LIST) {
                return Boolean.valueOf(!matchesAny.booleanValue());
            }
            if (operator == OperatorType.IN_LIST) {
                return matchesAny;
            }
            // Operators other than IN_LIST and NOT_IN_LIST are undecided.
            return null;
        }
    }

    /**
     * Returns true when the operand and data share at least one element. Elements are compared
     * with equals, so an Integer 3 in data does not match the operand "3", and an empty operand
     * always gives false. data must be a Set.
     */
    private Boolean evaluateSet(Object data) {
        if (valueType != ValueType.SET) {
            throw new IllegalStateException();
        } else if (value == null) {
            return null;
        } else {
            Set setValue = (Set) value;
            if (data == null) {
                ApptimizeLog.logInfo(LOG_TAG, strings[59]);
                return null;
            }
            ApptimizeLog.logForcedVerbose(LOG_TAG, strings[60] + operatorName(operator) + strings[61] + data + strings[58] + setValue);
            Set intersection = new HashSet(setValue);
            intersection.retainAll((Set) data);
            return new Boolean(!intersection.isEmpty());
        }
    }

    /**
     * data is treated as a List of maps. The result is true as soon as ValueMap.countMatches
     * returns a non-negative count for one entry, and false when none does, including for an empty
     * list.
     */
    private Boolean evaluateMap(Object data) {
        if (valueType != ValueType.MAP) {
            throw new IllegalStateException();
        } else if (operator != OperatorType.MAP_MATCH) {
            ApptimizeLog.logError(LOG_TAG, strings[36] + operator);
            return null;
        } else if (value == null) {
            return null;
        } else {
            Map mapValue = (Map) value;
            List listValue = (List) data;
            if (data == null) {
                ApptimizeLog.logInfo(LOG_TAG, strings[35]);
                return null;
            }
            ApptimizeLog.logForcedVerbose(LOG_TAG, strings[33] + operatorName(operator) + strings[32] + data + strings[34] + mapValue);
            ValueMap mapToMatch = new ValueMap(mapValue);
            for (Map current : (List<Map>) listValue) {
                if (mapToMatch.countMatches(new ValueMap(current), new ComparisonContext()) >= 0) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Uses three-valued logic. AND over [true, null, false] is false, while [true, null] is null.
     * OR over [null, true] is true, while [null, false] is null. An empty child list is undecided.
     */
    private Boolean evaluateAll(EvalContext context) {
        if (valueType != ValueType.COMPOUND) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        List<TriggerCondition> listValue = (List<TriggerCondition>) value;
        if (listValue.size() < 1) {
            ApptimizeLog.logForcedDebug(LOG_TAG, strings[22]);
            return null;
        }
        Boolean combined = null;
        if (this.operator == OperatorType.AND) {
            combined = Boolean.TRUE;
            for (TriggerCondition condition : listValue) {
                if (condition == null) {
                    combined = null;
                } else {
                    Boolean result = condition.evaluate(context);
                    if (result == null) {
                        combined = null;
                    } else if (!result.booleanValue()) {
                        // The loop returns at the first false child, so the children after it are
                        // not evaluated.
                        return Boolean.FALSE;
                    }
                }
            }
            return combined;
        } else if (this.operator == OperatorType.OR) {
            combined = Boolean.FALSE;
            for (TriggerCondition condition : listValue) {
                if (condition == null) {
                    combined = null;
                } else {
                    Boolean result = condition.evaluate(context);
                    if (result == null) {
                        combined = null;
                    } else if (result.booleanValue()) {
                        return Boolean.TRUE;
                    }
                }
            }
            return combined;
        } else if (this.operator == OperatorType.NOT) {
            // NOT needs exactly one child. An undecided child stays undecided rather than being
            // negated.
            if (listValue.size() != 1) {
                ApptimizeLog.logError(LOG_TAG, strings[23]);
                return null;
            }
            TriggerCondition condition = listValue.get(0);
            if (condition == null) {
                return null;
            }
            Boolean result = condition.evaluate(context);
            if (result == null) {
                return null;
            }
            return Boolean.valueOf(!result.booleanValue());
        } else if (this.operator != OperatorType.RESULT_IS_NULL && this.operator != OperatorType.RESULT_IS_NOT_NULL) {
            return null;
        } else {
            // Both null-test operators also need exactly one child. They never return null for a
            // well-formed list, because they turn an undecided result into a definite answer.
            if (listValue.size() != 1) {
                ApptimizeLog.logError(LOG_TAG, strings[25] + operatorName(this.operator) + strings[24]);
                return null;
            }
            TriggerCondition condition = listValue.get(0);
            if (condition == null) {
                // A child that failed to parse counts the same as a child that evaluates to null.
                return Boolean.valueOf(this.operator == OperatorType.RESULT_IS_NULL);
            }
            Boolean result = condition.evaluate(context);
            if (result == null) {
                return Boolean.valueOf(this.operator == OperatorType.RESULT_IS_NULL);
            }
            return Boolean.valueOf(this.operator != OperatorType.RESULT_IS_NULL);
        }
    }

    /**
     * Without a String operand, the negative operators (VALUE_IS_NULL, NOT_HAS_KEY and
     * IS_UNKNOWN_OPERATOR) give true and their positive counterparts give false.
     */
    private Boolean evaluateStringOp(AttributeLookup attributes) {
        if (value == null || !(value instanceof String)) {
            if (operator == OperatorType.VALUE_IS_NULL || operator == OperatorType.NOT_HAS_KEY || operator == OperatorType.IS_UNKNOWN_OPERATOR) {
                return Boolean.TRUE;
            }
            if (operator == OperatorType.VALUE_IS_NOT_NULL || operator == OperatorType.HAS_KEY || operator == OperatorType.IS_KNOWN_OPERATOR) {
                return Boolean.FALSE;
            }
            ApptimizeLog.logWarning(LOG_TAG, strings[63] + operatorName(operator));
            return null;
        } else if (operator == OperatorType.VALUE_IS_NULL) {
            // A missing key and a key whose getter throws both count as a null value here, so
            // VALUE_IS_NULL is also true for absent keys.
            if (lookupValue((String) value, attributes) != null) {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        } else if (operator == OperatorType.VALUE_IS_NOT_NULL) {
            if (lookupValue((String) value, attributes) == null) {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        } else if (operator == OperatorType.HAS_KEY) {
            return checkHas((String) value, attributes);
        } else {
            if (operator == OperatorType.NOT_HAS_KEY) {
                if (checkHas((String) value, attributes)) {
                    return Boolean.FALSE;
                }
                return Boolean.TRUE;
            } else if (operator == OperatorType.IS_KNOWN_OPERATOR) {
                // Tests whether the operand text itself names an operator. The attributes are not
                // consulted.
                if (parseOperator((String) value) == OperatorType.UNKNOWN) {
                    return Boolean.FALSE;
                }
                return Boolean.TRUE;
            } else if (operator == OperatorType.IS_UNKNOWN_OPERATOR) {
                if (parseOperator((String) value) == OperatorType.UNKNOWN) {
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            } else {
                ApptimizeLog.logWarning(LOG_TAG, strings[62] + operatorName(operator));
                return null;
            }
        }
    }

    /**
     * Valid only for kinds that have a value source. It logs the source's details whenever
     * resolution yields null.
     */
    private Object resolveValue(EvalContext context) {
        if (valueType != ValueType.SCALAR && valueType != ValueType.LIST && valueType != ValueType.MAP && valueType != ValueType.SET) {
            throw new IllegalStateException(strings[74]);
        }
        Object resolved = valueProvider.resolve(context);
        if (resolved == null) {
            valueProvider.logDetails();
        }
        return resolved;
    }

    private static Object lookupValue(String key, AttributeLookup attributes) {
        // The hasKey check comes first, so getValue is called only for keys the lookup reports as
        // present.
        if (!checkHas(key, attributes)) {
            return null;
        }
        try {
            Object value = attributes.getValue(key);
            if (value == null) {
                ApptimizeLog.logForcedDebug(LOG_TAG, strings[13] + key);
            }
            return value;
        } catch (RuntimeException e) {
            // Runtime exceptions from the getter are logged and turned into null, the same result
            // as an absent key.
            ApptimizeLog.logErrorWithThrowable(LOG_TAG, strings[12] + key, e);
            ApptimizeLog.logForcedDebug(LOG_TAG, strings[11] + key);
            return null;
        }
    }

    private static boolean checkHas(String key, AttributeLookup attributes) {
        boolean has = attributes.hasKey(key);
        if (!has) {
            ApptimizeLog.logForcedDebug(LOG_TAG, strings[76] + key + strings[77]);
        }
        return has;
    }

    /**
     * Returns UNKNOWN for unrecognized text after logging an error. Callers test for UNKNOWN
     * rather than for null.
     */
    static OperatorType parseOperator(String op) {
        OperatorType operatorType = OperatorType.fromString(op);
        if (operatorType == OperatorType.UNKNOWN) {
            ApptimizeLog.logError(LOG_TAG, strings[17] + op + strings[18]);
        }
        return operatorType;
    }

    /**
     * Only warns for UNKNOWN and still returns its toString.
     */
    static String operatorName(OperatorType operatorType) {
        if (operatorType == OperatorType.UNKNOWN) {
            ApptimizeLog.logWarning(LOG_TAG, strings[72] + operatorType + strings[73]);
        }
        return operatorType.toString();
    }

    /**
     * Operators missing from operatorTypes get ValueType.UNKNOWN, and evaluate treats that as
     * undecided.
     */
    static ValueType typeOf(OperatorType operatorType) {
        if (!operatorTypes.containsKey(operatorType)) {
            ApptimizeLog.logWarning(LOG_TAG, strings[66] + operatorType + strings[65]);
            return ValueType.UNKNOWN;
        }
        return operatorTypes.get(operatorType);
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of type erasure, the cast to T does nothing at run time, so the original
        // throwable propagates unchanged. Callers write "throw sneakyThrow(...)" so the compiler
        // knows control does not continue past the call.
        throw (T) thrown;
    }
}
