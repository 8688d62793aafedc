/*
 * Resolves by walking the attribute maps key by key along the path, and serializes as the path
 * under one of TriggerCondition's string keys.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The value of a targeting rule: a value nested in the attributes, reached by a dotted path of map keys. */
class PathValueSource extends Criterion {
    private final String path;

    PathValueSource(String path) {
        this.path = path;
    }

    @Override
    public Object resolve(EvalContext evalContext) {
        Object current = evalContext.getAttributes();
        // E.g. the path user.plan on {user: {plan: pro}} gives pro; a missing key gives null, and
        // so does a value partway along the path that is not a map.
        for (String key : path.split("\\.")) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(key);
        }
        return current;
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put(TriggerCondition.strings[46], path);
    }

    @Override
    public void logDetails() {
        ApptimizeLog.logForcedVerbose(TriggerCondition.LOG_TAG, path);
    }
}
