/*
 * Copies the given attributes into a HashMap. hasKey and getValue wrap containsKey and get, so a
 * key mapped to null gives hasKey true but getValue null.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** The attributes targeting rules read, by name. */
class AttributeLookup extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    AttributeLookup(Map<String, ?> attributes) {
        super(attributes);
    }

    boolean hasKey(String key) {
        return containsKey(key);
    }

    Object getValue(String key) {
        return get(key);
    }
}
