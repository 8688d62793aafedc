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
        long trackId = resultRequest.sample.getTimestamp();
        ResultEntry resultEntry = buildResult(resultRequest);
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
        if ((resultEntry == null) || resultEntry.response.getResults().isEmpty()) {
            return;
        }

        final HashUtil result = (HashUtil) resultEntry.response.getResults().get(0);
        if (result instanceof ValueResult) {
            final ValueResult valueResult = (ValueResult) result;
            values.put(valueResult.getKey(), valueResult);
            testMap.put(valueResult.getKey(), trackId);
        }
    }

    public static ResultEntry buildResult(final ResultRequest resultRequest) {
        ResponseData responseData = createResponse(
                resultRequest.sample, resultRequest.key
        );

        if (responseData == null) {
            return null;
        }

        return new ResultEntry(responseData, resultRequest.info);
    }

    private static ResponseData createResponse(
            final Sample sample,
            final String key
    ) {
        final long trackId = sample.getTimestamp();
        String resultId = STRINGS[0] + trackId;

        List<HashUtil> items = convertValue(sample, key);
        if (items == null) {
            return null;
        }

        ResponseData unpublishedSet = new ResponseData(
                Visibility.PUBLIC,
                Scope.DEFAULT,
                trackId,
                null,
                key,
                null,
                resultId,
                items,
                null,
                1,
                1
        );

        return unpublishedSet;
    }

    public static List<HashUtil> convertValue(
            final Sample sample,
            final String key
    ) {
        boolean flag = Sample.enabled;
        if (sample instanceof TextValue) {
            TextValue cast = (TextValue) sample;
            return Collections.singletonList((HashUtil) new StringResult(
                    key, cast.getValue(), false, Visibility.PUBLIC, Scope.DEFAULT
            ));
        } else if (sample instanceof OptionalTextValue) {
            OptionalTextValue cast = (OptionalTextValue) sample;
            String value = cast.getValue();
            return value == null ? null : Collections.singletonList((HashUtil) new TextResult(
                    key, value, false, Visibility.PUBLIC, Scope.DEFAULT
            ));
        } else if (sample instanceof IntValue) {
            IntValue cast = (IntValue) sample;
            Integer value = cast.getValue();
            if (value == null) {
                return null;
            }
            return Collections.singletonList((HashUtil) new IntResult(
                    key, value, false, Visibility.PUBLIC, Scope.DEFAULT));
        } else if (sample instanceof DoubleValue) {
            DoubleValue cast = (DoubleValue) sample;
            Double value = cast.getValue();
            if (value == null) {
                return null;
            }
            return Collections.singletonList((HashUtil) new DoubleResult(
                    key, value, false, Visibility.PUBLIC, Scope.DEFAULT));
        } else if (sample instanceof ListValue) {
            ListValue cast = (ListValue) sample;
            List<HashUtil> values = new ArrayList<HashUtil>();
            for (JsonArrays item : cast.getValue()) {
                for (Flags inner : item.array.items) {
                    values.add((HashUtil) new NodeResult(
                            inner, Visibility.PUBLIC, Scope.DEFAULT));
                    if (flag) {
                        break;
                    }
                }
                if (flag) {
                    return values;
                }
            }
            return values;
        }
        throw new IllegalArgumentException(STRINGS[1]);
    }

    public static Map<String, ValueResult> collectMatchingValues(
            final PropertySource internalProperties,
            final Set<String> keys
    ) {
        boolean flag = Sample.enabled;
        Map<String, ValueResult> values = new HashMap<String, ValueResult>();
        if (internalProperties.getProperties() instanceof PropertyHolder) {
            PropertyHolder tableProperties = (PropertyHolder) internalProperties.getProperties();
            Iterator<PropertyEntry> iterator = tableProperties.getEntries().iterator();
            while (iterator.hasNext()) {
                PropertyEntry entry = iterator.next();
                if (keys.contains(entry.getKey())) {
                    Sample value = entry.getValue();
                    if (value != null) {
                        List<HashUtil> results = convertValue(value, entry.getKey());
                        // convertValue yields null or an empty list for values without results
                        HashUtil localValue = (results == null || results.isEmpty()) ? null : results.get(0);
                        if ((localValue != null) && (localValue instanceof ValueResult)) {
                            ValueResult scope = (ValueResult) localValue;
                            values.put(scope.getKey(), scope);
                        }
                    }
                }
                if (flag) {
                    break;
                }
            }
        }
        return values;
    }
}
