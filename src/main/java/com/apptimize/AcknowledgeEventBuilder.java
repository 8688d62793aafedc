/*
 * Fills an acknowledge event through EventBuilder's chained put calls: the acknowledged ids as a
 * JSON array, a state map as a JSON object and, for items, one nested JSON array per experiment
 * record. Each setter returns the builder, so the calls can be chained in any order.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// Builds the queue's acknowledge event.
final class AcknowledgeEventBuilder extends EventBuilder<AcknowledgeEventBuilder> {
    private AcknowledgeEventBuilder() { super("acknowledge"); }
    static AcknowledgeEventBuilder create() { return new AcknowledgeEventBuilder(); }
    /**
     * A null set is passed to put as null rather than as an empty array.
     */
    AcknowledgeEventBuilder ids(Set<Long> ids) { return put("ids", ids == null ? null : new JSONArray(ids)); }
    AcknowledgeEventBuilder state(Map<String, Object> state) { return put("state", state == null ? null : new JSONObject(state)); }

    AcknowledgeEventBuilder items(List<ExperimentRecord> items) {
        JSONArray array = new JSONArray();
        // A null list still puts an empty items array, so the field is present either way.
        if (items != null) {
            for (ExperimentRecord item : items) {
                array.put(item.toJsonArray());
            }
        }
        return put("items", array);
    }
}
