/*
 * Action spec of the FEATURE type, built from its JSON by ActionSpec.
 */
package com.apptimize;

import org.json.JSONObject;

class FeatureAction extends ActionSpec {
    FeatureAction(JSONObject json) {
        super(json);
    }

    @Override
    ActionType getType() {
        return ActionType.FEATURE;
    }
}
