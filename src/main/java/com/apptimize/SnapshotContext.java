/*
 * Holds who a snapshot was taken for: user ids, user and app attributes, pilot ids, properties,
 * evaluation mode and session id. toJson serializes all of it for the editor.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

// The user and device a snapshot of the experiments was taken for, sent along with it to the editor.
class SnapshotContext {
    final String userId;
    final String anonymousUserId;
    final Map<String, Object> userAttributes;
    final Map<String, Object> appAttributes;
    final Set<Long> pilotIds;
    final List<Map<String, Object>> properties;
    final EvalMode mode;
    final long sessionId;

    SnapshotContext(String userId, String anonymousUserId, Map<String, Object> userAttributes,
                    Map<String, Object> appAttributes, Set<Long> pilotIds,
                    List<Map<String, Object>> properties, EvalMode mode, long sessionId) {
        // Collections are stored as given, not copied, so later changes by the caller show up in
        // toJson.
        this.userId = userId;
        this.anonymousUserId = anonymousUserId;
        this.userAttributes = userAttributes;
        this.appAttributes = appAttributes;
        this.pilotIds = pilotIds;
        this.properties = properties;
        this.mode = mode;
        this.sessionId = sessionId;
    }

    JSONObject toJson() throws JSONException {
        JSONArray props = new JSONArray();
        // Each property map becomes its own JSON object in the array.
        for (Map<String, Object> property : properties) {
            props.put(new JSONObject(property));
        }
        return new JSONObject()
                .putOpt("userId", userId)
                .putOpt("anonymousUserId", anonymousUserId)
                .put("userAttributes", new JSONObject(userAttributes))
                .put("appAttributes", new JSONObject(appAttributes))
                .put("pilotIds", new JSONArray(pilotIds))
                .put("properties", props)
                .put("mode", mode.name())
                .put("sessionId", sessionId);
    }
}
