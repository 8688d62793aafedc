/*
 * Action spec of the EXPERIMENT type, built from its JSON by ActionSpec.
 */
package com.apptimize;

import org.json.JSONObject;

class ExperimentAction extends ActionSpec {
    ExperimentAction(JSONObject json) {
        super(json);
    }

    @Override
    ActionType getType() {
        return ActionType.EXPERIMENT;
    }
}
