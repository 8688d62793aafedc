/*
 * Map of parameters describing an activity: the activity class name under a caller-chosen key,
 * plus the parent activity class name and a page adapter position under fixed keys when they are
 * given. The same four inputs are also kept as fields.
 */
package com.apptimize;

import java.util.HashMap;

@SuppressWarnings("serial")
final class ActivityParamMap extends HashMap<String, Object> {

    private static final String[] STRINGS = {
            decode(""), decode("")
    };

    final String classKey;
    final Class classValue;
    final Class parentActivityClass;
    final Integer pageAdapterPosition;

    // Reverses the XOR masking of the stored string literals
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // Same five-position cycling XOR as the other decoders, but with its own mask values;
            // for example, position 5 wraps back to case 0 and uses 59.
            switch (i % 5) {
                case 0:
                    mask = 59;
                    break;
                case 1:
                    mask = 101;
                    break;
                case 2:
                    mask = 33;
                    break;
                case 3:
                    mask = 105;
                    break;
                default:
                    mask = 66;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    ActivityParamMap(final String classKey,
                     final Class classValue,
                     final Class parentActivityClass,
                     final Integer pageAdapterPosition) {
        this.classKey = classKey;
        this.classValue = classValue;
        this.parentActivityClass = parentActivityClass;
        this.pageAdapterPosition = pageAdapterPosition;

        // classValue must not be null, because getName is called on it. If classKey equals one of
        // the fixed keys, the later put overwrites this entry.
        put(classKey, classValue.getName());
        if (parentActivityClass != null) {
            put(STRINGS[1], parentActivityClass.getName());
        }
        // Null optional values are left out of the map rather than stored as null entries.
        if (pageAdapterPosition != null) {
            put(STRINGS[0], pageAdapterPosition);
        }
    }
}
