/*
 * Converts typed samples into result items and wraps them in Experiment responses. convertValue
 * does the core work: it maps each supported sample type to a singleton result, or to a list for
 * ListValue, and returns null when the wrapped value is null. createResponse packs those items
 * into an Experiment keyed by the sample timestamp, buildResult pairs it with the request info,
 * and the put methods store the outcome in caller-supplied maps. collectMatchingValues runs the
 * same conversion over a session's property entries, filtered by a key set.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResultFactory {
    private static final String[] STRINGS = {
            decode(""), decode("")
    };

    // Reverses the XOR masking of the stored string literals
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // Position 3 uses 63 and position 4 falls to the default 27; position 5 restarts the
            // cycle at 57.
            switch (i % 5) {
                case 0:
                    mask = 57;
                    break;
                case 1:
                    mask = 91;
                    break;
                case 2:
                    mask = 85;
                    break;
                case 3:
                    mask = 63;
                    break;
                default:
                    mask = 27;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public static void putTimedResult(
            final ResultRequest resultRequest,
            final Map<Long, ResultEntry> timedMap
    ) {
        // The sample timestamp serves as the map key, so two samples with the same timestamp
        // overwrite each other.
        long trackId = resultRequest.sample.getTimestamp();
        ResultEntry resultEntry = buildResult(resultRequest);
        // Samples that convert to nothing are skipped, leaving the map unchanged.
        if (resultEntry != null) {
            timedMap.put(trackId, resultEntry);
        }
    }

    public static void putExperimentResult(
            final ResultRequest resultRequest,
            final Map<String, ValueResult> values,
            final Map<String, Long> testMap
    ) {
        final String routingKey = resultRequest.key;
        final long trackId = resultRequest.sample.getTimestamp();

        final ResultEntry resultEntry = buildResult(resultRequest);
        // Only the first result is used, so an empty result list, such as one from a ListValue
        // with no nodes, stores nothing.
        if ((resultEntry == null) || resultEntry.response.getResults().isEmpty()) {
            return;
        }

        final ResultItem result = resultEntry.response.getResults().get(0);
        // Items that are not ValueResult are dropped; otherwise both maps get the item's key,
        // linking each value to the timestamp it came from.
        if (result instanceof ValueResult) {
            final ValueResult valueResult = (ValueResult) result;
            values.put(valueResult.getKey(), valueResult);
            testMap.put(valueResult.getKey(), trackId);
        }
    }

    public static ResultEntry buildResult(final ResultRequest resultRequest) {
        Experiment responseData = createResponse(
                resultRequest.sample, resultRequest.key
        );

        // Null here means convertValue produced no items for the sample.
        if (responseData == null) {
            return null;
        }

        return new ResultEntry(responseData, resultRequest.info);
    }

    private static Experiment createResponse(
            final Sample sample,
            final String key
    ) {
        final long trackId = sample.getTimestamp();
        // The variant name is a fixed prefix followed by the timestamp in decimal.
        String variantName = STRINGS[0] + trackId;

        List<ResultItem> items = convertValue(sample, key);
        if (items == null) {
            return null;
        }

        // Visibility and scope are fixed to public and default, the two nulls are left unset, and
        // the trailing arguments are both 1.
        return new Experiment(
                Visibility.PUBLIC,
                Scope.DEFAULT,
                trackId,
                null,
                key,
                null,
                variantName,
                items,
                null,
                1,
                1
        );
    }

    public static List<ResultItem> convertValue(
            final Sample sample,
            final String key
    ) {
        // Sample.enabled is read once here; when set, the ListValue branch stops after the first
        // node of the first element.
        boolean stopEarly = Sample.enabled;
        if (sample instanceof TextValue) {
            TextValue textValue = (TextValue) sample;
            return Collections.singletonList(new StringResult(
                    key, textValue.getValue(), false, Visibility.PUBLIC, Scope.DEFAULT
            ));
        } else if (sample instanceof OptionalTextValue) {
            OptionalTextValue optionalTextValue = (OptionalTextValue) sample;
            String value = optionalTextValue.getValue();
            // Unlike the TextValue branch, a null text here yields null rather than a result.
            return value == null ? null : Collections.singletonList(new TextResult(
                    key, value, false, Visibility.PUBLIC, Scope.DEFAULT
            ));
        } else if (sample instanceof IntValue) {
            IntValue intValue = (IntValue) sample;
            Integer value = intValue.getValue();
            if (value == null) {
                return null;
            }
            return Collections.singletonList(new IntResult(
                    key, value, false, Visibility.PUBLIC, Scope.DEFAULT));
        } else if (sample instanceof DoubleValue) {
            DoubleValue doubleValue = (DoubleValue) sample;
            Double value = doubleValue.getValue();
            if (value == null) {
                return null;
            }
            return Collections.singletonList(new DoubleResult(
                    key, value, false, Visibility.PUBLIC, Scope.DEFAULT));
        } else if (sample instanceof ListValue) {
            ListValue listValue = (ListValue) sample;
            List<ResultItem> values = new ArrayList<ResultItem>();
            // Every node of each element's inner array becomes a NodeResult, flattened in order;
            // for example, elements holding 2 and 3 nodes give 5 results.
            for (ListElement item : listValue.getValue()) {
                for (JsonNode inner : item.array.items) {
                    values.add(new NodeResult(
                            inner, Visibility.PUBLIC, Scope.DEFAULT));
                    if (stopEarly) {
                        break;
                    }
                }
                if (stopEarly) {
                    return values;
                }
            }
            return values;
        }
        // Any sample type not handled above throws, instead of returning null; callers such as
        // collectMatchingValues let the exception propagate.
        throw new IllegalArgumentException(STRINGS[1]);
    }

    public static Map<String, ValueResult> collectMatchingValues(
            final SessionRecord internalProperties,
            final Set<String> keys
    ) {
        // When Sample.enabled is set, only the first property entry is examined, whether or not
        // its key matched.
        boolean stopEarly = Sample.enabled;
        Map<String, ValueResult> values = new HashMap<String, ValueResult>();
        // Properties of any other holder type produce an empty map.
        if (internalProperties.getProperties() instanceof PropertyHolder) {
            PropertyHolder tableProperties = (PropertyHolder) internalProperties.getProperties();
            Iterator<PropertyEntry> iterator = tableProperties.getEntries().iterator();
            while (iterator.hasNext()) {
                PropertyEntry entry = iterator.next();
                // Entries with keys outside the set, or with null samples, are skipped; a later
                // entry with the same result key replaces an earlier one.
                if (keys.contains(entry.getKey())) {
                    Sample value = entry.getValue();
                    if (value != null) {
                        List<ResultItem> results = convertValue(value, entry.getKey());
                        // convertValue yields null or an empty list for values without results
                        ResultItem localValue = (results == null || results.isEmpty()) ? null : results.get(0);
                        if ((localValue != null) && (localValue instanceof ValueResult)) {
                            ValueResult valueResult = (ValueResult) localValue;
                            values.put(valueResult.getKey(), valueResult);
                        }
                    }
                }
                if (stopEarly) {
                    break;
                }
            }
        }
        return values;
    }
}
