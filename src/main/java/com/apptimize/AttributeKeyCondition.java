/*
 * Resolves to the value stored under a fixed key in the evaluation context's attribute map. It
 * also writes that key into a JSON object under a constant field name and logs the key for
 * debugging. The constant strings are decoded once at class load, before any instance can use
 * them.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class AttributeKeyCondition extends Criterion {
    private String key;
    /**
     * Filled at class load; writeTo uses entry 0 as the JSON field name, and logDetails puts
     * entries 2 and 1 around the key.
     */
    private static final String[] STRINGS = {
            decode(""), decode(""), decode("")
    };

    /**
     * XORs each character with a repeating five-value key; at least one character is decoded.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            // The mask cycles with position modulo 5, so position 7 uses the third value, 93.
            switch (i % 5) {
                case 0:
                    mask = 94;
                    break;
                case 1:
                    mask = 44;
                    break;
                case 2:
                    mask = 93;
                    break;
                case 3:
                    mask = 18;
                    break;
                default:
                    mask = 122;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }

    public AttributeKeyCondition(String key) {
        this.key = key;
    }

    @Override
    public Object resolve(EvalContext evalContext) {
        // Reads the attribute map, while ContextKeyCondition reads the context map for the same
        // kind of key.
        return evalContext.getAttributes().get(key);
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put(STRINGS[0], key);
    }

    @Override
    public void logDetails() {
        ApptimizeLog.logForcedVerbose(TriggerCondition.LOG_TAG, STRINGS[2] +
                key + STRINGS[1]);
    }
}
