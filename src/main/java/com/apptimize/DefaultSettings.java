/*
 * Builds a JSONObject that starts with four integer settings, named from a five-string table built
 * once at class load. The fifth string is the warning text logged if a put fails.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class DefaultSettings extends JSONObject {
    private static final String[] keys;
    static {
        String[] k = new String[5];
        k[0] = decode("");
        k[1] = decode("");
        k[2] = decode("");
        k[3] = decode("");
        k[4] = decode("");
        keys = k;
    }

    // XORs each character with a key that repeats every five characters
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            // Index 6 gives 6 % 5 = 1, so it uses key 91. Because XOR undoes itself, running
            // decode on its own output returns the input.
            switch (i % 5) {
                case 0:
                    key = 61;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 41;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    DefaultSettings() {
        try {
            // Values 0 to 3 go to keys 2, 1, 0 and 3 in that order. A failed put logs a warning
            // and leaves the object only partly filled.
            this.put(keys[2], 0);
            this.put(keys[1], 1);
            this.put(keys[0], 3);
            this.put(keys[3], 2);
        } catch (JSONException e) {
            ApptimizeLog.logForcedWarningWithThrowable(LogTags.TAG, keys[4], e);
        }
    }
}
