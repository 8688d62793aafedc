/*
 * Holds a read-only map of named boolean flags, built empty, from a map or from JSON, and turned
 * back into JSON.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FlagSet {

    private Map<String, Boolean> flags;

    public FlagSet() {
        flags = Collections.emptyMap();
    }

    public FlagSet(Map<String, Boolean> flags) {
        // Copying before wrapping keeps later changes to the caller's map out of this set.
        this.flags = Collections.unmodifiableMap(new HashMap<String, Boolean>(flags));
    }

    public static FlagSet fromJson(JSONObject json) {
        return new FlagSet(JsonUtils.toMap(json, Boolean.class));
    }

    public JSONObject toJson() {
        return new JSONObject(flags);
    }

    public Map<String, Boolean> getFlags() {
        return flags;
    }
}
