/*
 * Static helpers that result items share for keys, log names and parsing.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Base of the items a configuration result holds (ValueResult and the others), with the key helpers they share.
abstract class ResultItem {
    // Control flag that the upload tasks test and nothing sets.
    static boolean stopEarly;

    // The lookup key of a named value: its prefix, then its scope when there is one, then the name.
    static String buildKey(String prefix, String scope, String name) {
        // Prefix "p", scope "s" and name "n" give "ps.n"; nothing follows the prefix, so it
        // carries its own separator. With both null the key is just the name.
        StringBuilder key = new StringBuilder();
        if (prefix != null) {
            key.append(prefix);
        }
        if (scope != null) {
            key.append(scope).append('.');
        }
        return key.append(name).toString();
    }

    // A name as it appears in log messages.
    static String toDisplayName(String name) {
        return name == null ? "null" : "'" + name + "'";
    }

    // A short stand-in for a name in logs that must not show it.
    static String hash(String name) {
        // Always eight hex digits, so hashCode 255 gives "000000ff"; different names can share
        // one.
        return name == null ? "null" : String.format("%08x", name.hashCode());
    }

    // Rebuilds a value result from what ValueResult.toJson wrote.
    static ResultItem parse(JSONObject json, Analytics environment) throws JSONException {
        // environment is not read, and every item is parsed as a ValueResult.
        return ValueResult.fromJson(json);
    }
}
