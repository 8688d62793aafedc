/*
 * Resolves to the value stored under a fixed key in the evaluation context's context map. It also
 * writes that key into JSON under a constant field name and logs it for debugging. The constant
 * strings are decoded once at class load, before any instance can use them.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class ContextKeyCondition extends Criterion {
    private String key;
    /**
     * Filled at class load; writeTo uses entry 2 as the JSON field name, and logDetails puts
     * entries 1 and 0 around the key.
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
            // The mask cycles with position modulo 5, so position 6 uses the second value, 53.
            switch (i % 5) {
                case 0:
                    mask = 106;
                    break;
                case 1:
                    mask = 53;
                    break;
                case 2:
                    mask = 3;
                    break;
                case 3:
                    mask = 102;
                    break;
                default:
                    mask = 70;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }

    public ContextKeyCondition(String key) {
        this.key = key;
    }

    @Override
    public Object resolve(EvalContext evalContext) {
        return evalContext.getContext().get(key);
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put(STRINGS[2], key);
    }

    @Override
    public void logDetails() {
        ApptimizeLog.logForcedVerbose(TriggerCondition.LOG_TAG, STRINGS[1] +
                key + STRINGS[0]);
    }
}
