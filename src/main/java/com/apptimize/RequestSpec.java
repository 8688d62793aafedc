/*
 * writeJson adds nothing, so toJson gives an empty object; the stamped properties travel through
 * getProperties.
 */
package com.apptimize;

import org.json.JSONObject;

/** The event a {@link RequestBuilder} builds: the builder's common stamps, no fields of its own. */
class RequestSpec extends QueuedEvent {
    RequestSpec(RequestBuilder<?> builder) {
        super(builder);
    }

    @Override
    protected void writeJson(JSONObject object) {
    }
}
