/*
 * Routes each event by its runtime type. A String is recorded as an event, and a JSONObject is
 * parsed as an Experiment whose test id is enrolled. Any other value is only logged at debug
 * level.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Takes the events that view nodes dispatch: a named event is recorded as the app's event; an action's
// JSON that holds an experiment (as a config gives one) enrolls the user in it.
class HookEventHandler {
    static final String TAG = HookEventHandler.class.getSimpleName();
    final ComponentTree tree;

    HookEventHandler(ComponentTree tree) {
        this.tree = tree;
    }

    void dispatch(Object event) {
        if (event instanceof String) {
            tree.experiments.recordEvent((String) event);
        } else if (event instanceof JSONObject) {
            // A JSONException from parsing is logged with the event text and swallowed, so a
            // malformed action enrolls nothing and the caller carries on.
            try {
                tree.experiments.enrollExperiment(Experiment.fromJson((JSONObject) event, tree.hookContext.analytics).getTestId());
            } catch (JSONException e) {
                ApptimizeLog.logDebugWithThrowable(TAG, String.valueOf(event), e);
            }
        } else {
            ApptimizeLog.logDebug(TAG, String.valueOf(event));
        }
    }
}
