/*
 * Holds one experiment and its assigned variant as an immutable value and converts it to and from
 * JSON. The constructors copy the result and condition lists into unmodifiable lists. toJson
 * writes optional fields only when they are set, and fromJson rebuilds an instance, filling
 * defaults for absent keys.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One experiment of a configuration with the variant it assigns: ids, names, the results (variable
 * values) of the variant, and the conditions that target it.
 */
public class Experiment {
    private final long testId;
    private final String testLabel;
    private final String testName;
    private final Long variantId;
    private final String variantName;
    private final List<ResultItem> results;
    private final Long startTime;
    private final int generation;
    private final int variantIndex;
    private final List<TriggerCondition> conditions;

    /**
     * Same as the full constructor with no conditions.
     */
    public Experiment(Visibility visibility, Scope scope, long testId, String testLabel, String testName,
                        Long variantId, String variantName, List<ResultItem> results, Long startTime,
                        int generation, int variantIndex) {
        this(visibility, scope, testId, testLabel, testName, variantId, variantName, results, startTime,
                generation, variantIndex, null);
    }

    public Experiment(Visibility visibility, Scope scope, long testId, String testLabel, String testName,
                        Long variantId, String variantName, List<ResultItem> results, Long startTime,
                        int generation, int variantIndex, List<TriggerCondition> conditions) {
        this.testId = testId;
        this.testLabel = testLabel;
        this.testName = testName;
        this.variantId = variantId;
        this.variantName = variantName;
        // The copy keeps later edits to the caller's list from showing here. Null becomes an empty
        // list, so the getters never return null lists.
        this.results = results == null ? Collections.<ResultItem>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(results));
        this.startTime = startTime;
        this.generation = generation;
        this.variantIndex = variantIndex;
        this.conditions = conditions == null ? Collections.<TriggerCondition>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(conditions));
    }

    /**
     * Boxes the primitive testId, so it is never null.
     */
    public Long getTestId() {
        return testId;
    }

    public String getTestLabel() {
        return testLabel;
    }

    public String getTestName() {
        return testName;
    }

    public Long getVariantId() {
        return variantId;
    }

    public String getVariantName() {
        return variantName;
    }

    public List<ResultItem> getResults() {
        return results;
    }

    public Long getStartTime() {
        return startTime;
    }

    public int getGeneration() {
        return generation;
    }

    public int getVariantIndex() {
        return variantIndex;
    }

    public List<TriggerCondition> getConditions() {
        return conditions;
    }

    /**
     * putOpt leaves out keys whose value is null, so an experiment with no variantId or startTime
     * has no such keys. A round trip through fromJson loses any results that aren't value results.
     */
    JSONObject toJson() throws JSONException {
        JSONArray resultArray = new JSONArray();
        for (ResultItem result : results) {
            // only value results have a JSON form (ResultItem.parse reads them back)
            if (result instanceof ValueResult) {
                resultArray.put(((ValueResult) result).toJson());
            }
        }
        JSONArray conditionArray = new JSONArray();
        for (TriggerCondition condition : conditions) {
            conditionArray.put(condition.toJson());
        }
        return new JSONObject()
                .put("testId", testId)
                .putOpt("testLabel", testLabel)
                .putOpt("testName", testName)
                .putOpt("variantId", variantId)
                .putOpt("variantName", variantName)
                .put("results", resultArray)
                .putOpt("startTime", startTime)
                .put("generation", generation)
                .put("variantIndex", variantIndex)
                .put("conditions", conditionArray);
    }

    /**
     * Missing keys get defaults: variantId and startTime become null, generation 0 and
     * variantIndex -1. Absent results or conditions arrays give empty lists, and a missing testId
     * makes getLong throw. Visibility and scope are always PUBLIC and DEFAULT. Example:
     * {"testId":5} yields test 5 with variant index -1, generation 0 and no results.
     */
    static Experiment fromJson(JSONObject json, Analytics analytics) throws JSONException {
        List<ResultItem> results = new ArrayList<>();
        JSONArray resultArray = json.optJSONArray("results");
        // The null check in the loop condition covers a missing array without a separate branch.
        for (int index = 0; resultArray != null && index < resultArray.length(); index++) {
            results.add(ResultItem.parse(resultArray.getJSONObject(index), analytics));
        }
        List<TriggerCondition> conditions = new ArrayList<>();
        JSONArray conditionArray = json.optJSONArray("conditions");
        for (int index = 0; conditionArray != null && index < conditionArray.length(); index++) {
            conditions.add(TriggerCondition.fromJson(conditionArray.getJSONObject(index), analytics));
        }
        return new Experiment(Visibility.PUBLIC, Scope.DEFAULT, json.getLong("testId"),
                json.optString("testLabel", null), json.optString("testName", null),
                json.has("variantId") ? json.getLong("variantId") : null,
                json.optString("variantName", null), results,
                json.has("startTime") ? json.getLong("startTime") : null,
                json.optInt("generation"), json.optInt("variantIndex", -1), conditions);
    }
}
