/*
 * Is itself the JSON message: three keys built from the experiment, the variant id and the
 * context. The dispatcher is kept alongside.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// One experiment of a snapshot sent to the editor: the experiment, the variant it has, and for whom.
class ExperimentEntry extends JSONObject {
    final MessageDispatcher outer;

    ExperimentEntry(MessageDispatcher outer, Long variantId, Experiment experiment, SnapshotContext context) throws JSONException {
        this.outer = outer;
        put("experiment", experiment.toJson());
        // A null variantId makes put remove the key, so the entry then has no variantId.
        put("variantId", variantId);
        put("context", context.toJson());
    }
}
