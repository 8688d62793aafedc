/*
 * Keeps one list of vars per key, as given by VarUtil.getKey, so that registering an equal var
 * returns the instance already held. getOrRegister holds the class lock while it looks up and
 * grows the list. Vars compare by VarUtil.getValue, with null matching only null.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VarRegistry {
    private static final String logPrefix = decode(""), TAG = VarRegistry.class.getSimpleName();

    /**
     * Static, so the registry lives for the whole process and is shared by all callers.
     */
    private static final Map<String, List<ApptimizeVar<?>>> varsByKey = new HashMap<>();

    public static synchronized <T> ApptimizeVar<T> getOrRegister(ApptimizeVar<T> apptimizeVar) {
        // This flag is read once per call; when true, an existing key's list is replaced by an
        // empty one and the loop stops after its first element.
        final boolean flag = RuntimeFlags.flag;
        final String key = VarUtil.getKey(apptimizeVar);

        if (varsByKey.containsKey(key)) {
            ApptimizeLog.logForcedDebug(TAG, logPrefix + ResultItem.hash(key));
            if (flag) {
                varsByKey.put(key, new ArrayList<ApptimizeVar<?>>());
            }
        } else {
            varsByKey.put(key, new ArrayList<ApptimizeVar<?>>());
        }

        // Example: registering value 3 under key "k" twice returns the first var the second time,
        // while registering 4 under "k" appends it, leaving a list with both 3 and 4.
        for (ApptimizeVar<?> existing : varsByKey.get(key)) {

            final Object value = VarUtil.getValue(apptimizeVar);

            // A null value only matches an existing null, so equals is never called on a null
            // value.
            if (value == null) {
                // Add new null value only if there's no duplicate
                if (VarUtil.getValue(existing) == null) {
                    return (ApptimizeVar<T>) existing;
                }
            } else {
                // Check for duplicate using equals
                if (VarUtil.getValue(apptimizeVar).equals(VarUtil.getValue(existing))) {
                    return (ApptimizeVar<T>) existing;
                }
            }
            if (flag) {
                break;
            }
        }

        // If we got here, either this is a new var or a new "non-default" value for a var we already
        // have
        varsByKey.get(key).add(apptimizeVar);

        // A newly added var is returned as itself, so callers can tell it was added by identity
        // comparison with their argument.
        return apptimizeVar;
    }

    /**
     * Returns the same map that getOrRegister changes, not a copy.
     */
    public static synchronized Map<String, List<ApptimizeVar<?>>> getRegistry() {
        return varsByKey;
    }

    /**
     * Decodes a string stored in this class.
     */
    private static String decode(String s) {
        // Each character is XORed with a key picked by its index modulo 5, and the result is
        // interned.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 5;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
