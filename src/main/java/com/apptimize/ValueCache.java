package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cache of test values.
 */
public class ValueCache {
    private Map<Long, Long> cachedValues;
    private Map<Long, Long> pendingValues;
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /**
     * XORs each character with a repeating five-value key; at least one character is decoded.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 67;
                    break;
                case 1:
                    mask = 7;
                    break;
                case 2:
                    mask = 12;
                    break;
                case 3:
                    mask = 2;
                    break;
                default:
                    mask = 85;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }

    ValueCache() {
        this.cachedValues = Collections.emptyMap();
        this.pendingValues = new HashMap<Long, Long>();
    }

    private ValueCache(Map<Long, Long> cachedValues, Map<Long, Long> pendingValues) {
        this.cachedValues = Collections.unmodifiableMap(new HashMap<Long, Long>(cachedValues));
        this.pendingValues = new HashMap<Long, Long>(pendingValues);
    }

    /**
     * Returns a new ValueCache, using the contents of the JSONObject.
     *
     * @param json The ValueCache as a JSONObject
     * @return The new value cache
     */
    static ValueCache fromJson(JSONObject json) throws JSONException {
        Map<Long, Long> cachedValues = parseLongMap(STRINGS[4], json);
        Map<Long, Long> pendingValues = parseLongMap(STRINGS[3], json);

        return new ValueCache(cachedValues, pendingValues);
    }

    private static Map<Long, Long> parseLongMap(String key, JSONObject json) throws JSONException {
        Map<String, Long> json_map = JsonUtils.toMap(key, json, Long.class);
        Map<Long, Long> map = new HashMap<Long, Long>();
        for (Map.Entry<String, Long> item : json_map.entrySet()) {
            String id = item.getKey();
            try {
                map.put(Long.parseLong(id), item.getValue());
            } catch (NumberFormatException e) {
                throw new JSONException(STRINGS[2] + id);
            }
        }
        return map;
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put(STRINGS[1], mapToJson(cachedValues));
        result.put(STRINGS[0], mapToJson(pendingValues));
        return result;
    }

    private synchronized JSONObject mapToJson(Map<Long, Long> map) {
        Map<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<Long, Long> item : map.entrySet()) {
            result.put(String.valueOf(item.getKey()), item.getValue());
        }
        return new JSONObject(result);
    }

    /**
     * Purges the cache, keeping only the given keys.
     *
     * @param keepKeys The keys to keep
     * @param fallbackValue The value cached for kept keys that are not cached yet
     * @return True if the cache was modified
     */
    synchronized boolean replaceKeys(Set<Long> keepKeys, long fallbackValue) {
        boolean modified = false;

        Map<Long, Long> replacementCachedValues = new HashMap<Long, Long>();
        Map<Long, Long> replacementPendingValues = new HashMap<Long, Long>();
        if (keepKeys != null) {
            for (Long key : keepKeys) {
                if (cachedValues.containsKey(key)) {
                    replacementCachedValues.put(key, cachedValues.get(key));
                } else {
                    replacementCachedValues.put(key, fallbackValue);
                }
                if (pendingValues.containsKey(key)) {
                    replacementPendingValues.put(key, pendingValues.get(key));
                }
            }
        }

        if (!cachedValues.equals(replacementCachedValues)) {
            cachedValues = Collections.unmodifiableMap(replacementCachedValues);
            modified = true;
        }
        if (!pendingValues.equals(replacementPendingValues)) {
            pendingValues = replacementPendingValues;
            modified = true;
        }
        return modified;
    }

    /**
     * Store the new value, if and only if the given test ID is not in {@code pendingValues}.
     *
     * @param testId The test ID
     * @param recipeVersionId The recipe version ID
     * @param newValue The new value
     * @return true if the value was stored; false if the test ID was already a key in {@code pendingValues}.
     */
    synchronized boolean putIfAbsent(long testId, long recipeVersionId, long newValue) {
        if (!pendingValues.containsKey(testId)) {
            pendingValues.put(testId, newValue);
            return true;
        }
        return false;
    }

    /**
     * Returns true if the given key is contained in the pending values.
     *
     * @param key The key to check
     * @return True if the key exists in the pending values
     */
    synchronized boolean contains(long key) {
        return pendingValues.containsKey(key);
    }

    /**
     * Returns the cached values.
     *
     * @return the cached values
     */
    synchronized Map<Long, Long> getCachedValues() {
        return cachedValues;
    }

    /**
     * Returns an unmodifiable copy of the pending values.
     *
     * @return map
     */
    synchronized Map<Long, Long> getPendingSnapshot() {
        return Collections.unmodifiableMap(new HashMap<>(pendingValues));
    }
}
