/*
 * Holds a flag with two condition lists and moves it to and from JSON. fromJson parses each
 * element of the any and all arrays with TriggerCondition.fromJson and wraps the raw flag value in
 * a JsonNode. toJson writes the lists back with TriggerCondition.toJsonArray.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A flag a config turns on when any of one set of conditions holds, or when all of another set
 * hold (and the config's own conditions do).
 */
class FlagRule {
    private final List<TriggerCondition> anyConditions;
    private final List<TriggerCondition> allConditions;
    private final JsonNode flag;

    FlagRule(List<TriggerCondition> anyConditions, List<TriggerCondition> allConditions, JsonNode flag) {
        // Null lists become empty, but a given list is kept as is, not copied, so later edits by
        // the caller show through.
        this.anyConditions = anyConditions == null ? Collections.<TriggerCondition>emptyList() : anyConditions;
        this.allConditions = allConditions == null ? Collections.<TriggerCondition>emptyList() : allConditions;
        this.flag = flag;
    }

    List<TriggerCondition> getAnyConditions() {
        return anyConditions;
    }

    List<TriggerCondition> getAllConditions() {
        return allConditions;
    }

    JsonNode getFlag() {
        return flag;
    }

    static FlagRule fromJson(JSONObject json, Analytics analytics) throws JSONException {
        // Absent any or all keys give empty lists. An absent flag still gives a JsonNode, holding
        // the null that opt returns.
        return new FlagRule(conditions(json.optJSONArray("any"), analytics), conditions(json.optJSONArray("all"), analytics),
                new JsonNode(json.opt("flag")));
    }

    private static List<TriggerCondition> conditions(JSONArray array, Analytics analytics) throws JSONException {
        List<TriggerCondition> conditions = new ArrayList<>();
        for (int index = 0; array != null && index < array.length(); index++) {
            conditions.add(TriggerCondition.fromJson(array.getJSONObject(index), analytics));
        }
        return conditions;
    }

    /**
     * putOpt omits flag when the node is null or its JSON form is null.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("any", TriggerCondition.toJsonArray(anyConditions))
                .put("all", TriggerCondition.toJsonArray(allConditions))
                .putOpt("flag", flag == null ? null : flag.toJson());
    }
}
