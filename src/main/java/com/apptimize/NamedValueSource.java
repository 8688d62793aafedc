/*
 * Resolves by looking the name up in the evaluation context's attributes through
 * TriggerCondition.attributeValue, and serializes as that name under one of TriggerCondition's
 * string keys.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** The value of a targeting rule: the attribute with the given name. */
class NamedValueSource extends Criterion {
    private final String name;

    NamedValueSource(String name) {
        this.name = name;
    }

    @Override
    public Object resolve(EvalContext evalContext) {
        return TriggerCondition.attributeValue(name, evalContext.getAttributes());
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put(TriggerCondition.strings[40], name);
    }

    @Override
    public void logDetails() {
        // Logs only the name, at forced verbose level.
        ApptimizeLog.logForcedVerbose(TriggerCondition.LOG_TAG, name);
    }
}
