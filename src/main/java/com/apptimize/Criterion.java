package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

abstract class Criterion {

    /**
     * Determine if this test criterion can be evaluated in the given context.
     *
     * @param evalContext the context
     * @return {@code false} by default
     */
    public boolean isDeferred(EvalContext evalContext) {
        return false;
    }

    /**
     * Evaluate this test criterion in the context.
     *
     * @param evalContext the context
     * @return the resolved value
     */
    public abstract Object resolve(EvalContext evalContext);

    /**
     * Write our JSON form to the given JSONObject.
     *
     * @param json the JSONObject we write to
     */
    public abstract void writeTo(JSONObject json) throws JSONException;

    /**
     * Logs debugging information about this criterion.
     */
    public abstract void logDetails();
}
