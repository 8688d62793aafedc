/*
 * Keeps the JSON object an action was read from. Each subclass names its ActionType, and unless a
 * subclass overrides getEvent, the event is that same object.
 */
package com.apptimize;

import org.json.JSONObject;

// An action read from a response; its event is what a view node dispatches while the action applies.
abstract class ActionSpec {
    static int controlFlag;

    final JSONObject json;

    ActionSpec(JSONObject json) {
        this.json = json;
    }

    abstract ActionType getType();

    Object getEvent() {
        return json;
    }
}
