/*
 * Supplies a criterion's value from a named attribute of the evaluation context and writes that
 * name to JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The value of a targeting rule: a version-valued attribute (such as an app or OS version); its
 * string comparisons are made component by component as version numbers.
 */
class ExpressionValueSource extends Criterion {
    private final String expression;

    ExpressionValueSource(String expression) {
        this.expression = expression;
    }

    @Override
    public boolean isDeferred(EvalContext evalContext) {
        return true;
    }

    @Override
    public Object resolve(EvalContext evalContext) {
        // A missing attribute gives null. Any other value is turned into its string form, so the
        // number 5 becomes "5".
        Object value = TriggerCondition.attributeValue(expression, evalContext.getAttributes());
        return value == null ? null : value.toString();
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        // The key comes from TriggerCondition's shared string table.
        json.put(TriggerCondition.strings[43], expression);
    }

    @Override
    public void logDetails() {
        ApptimizeLog.logForcedVerbose(TriggerCondition.LOG_TAG, expression);
    }
}
