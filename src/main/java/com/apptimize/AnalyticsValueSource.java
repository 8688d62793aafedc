package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** The value of a targeting rule: a value the library has learnt about itself (an SDK parameter). */
class AnalyticsValueSource extends Criterion {
    private final String key;

    AnalyticsValueSource(String key, Analytics analytics) {
        this.key = key;
    }

    @Override
    public Object resolve(EvalContext evalContext) {
        return evalContext.getParameters().get(key);
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put(TriggerCondition.strings[37], key);
    }

    @Override
    public void logDetails() {
        ApptimizeLog.logForcedVerbose(TriggerCondition.LOG_TAG, key);
    }
}
