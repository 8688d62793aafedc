/*
 * Carries the whole response JSON as an action of type CONFIG.
 */
package com.apptimize;

import org.json.JSONObject;

// The configuration part of a response: the whole response.
class ConfigAction extends ActionSpec {
    ConfigAction(JSONObject response) {
        super(response);
    }

    @Override
    ActionType getType() {
        return ActionType.CONFIG;
    }
}
