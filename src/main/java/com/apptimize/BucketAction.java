/*
 * Wraps a JSON object as an action of type BUCKET. isValid rejects only null.
 */
package com.apptimize;

import org.json.JSONObject;

// The bucket entry of a response; without a valid first entry it holds no JSON.
class BucketAction extends ActionSpec {
    BucketAction(JSONObject json) {
        super(json);
    }

    static boolean isValid(JSONObject json) {
        return json != null;
    }

    @Override
    ActionType getType() {
        return ActionType.BUCKET;
    }
}
