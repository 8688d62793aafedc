/*
 * Holds one parsed configuration in immutable lists and maps; fromJson builds it and toJson writes
 * it back. fromJson reads each optional array, and an absent one gives an empty list.
 * uploadTargets are parsed recursively as further configurations, and revision is the only
 * required key. accept walks the experiments for a visitor and, when a HandlerChain is set, lets
 * that chain see each experiment too. The getters return read-only collections, so a configuration
 * cannot be changed after it is built.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parsed configuration: its revision and session, the experiments it holds, the conditions that
 * gate it, the feature flag rules and the device properties it sets. Visitors walk its experiments.
 */
public class ServerConfig implements Config {
    /** Walks the experiments of a configuration. */
    public interface Visitor {
        void visit(Experiment experiment);
    }

    private final int revision;
    private final int sessionId;
    private final List<Experiment> experiments;
    private final List<TriggerCondition> conditions;
    private final List<FlagRule> flagRules;
    private final Map<String, Object> deviceProperties;
    private final List<Config> uploadTargets;
    /**
     * The only mutable field; accept reads it once at the start of each walk.
     */
    private HandlerChain chain;

    public ServerConfig(int revision, int sessionId, List<Experiment> experiments,
                          List<TriggerCondition> conditions, List<FlagRule> flagRules,
                          Map<String, Object> deviceProperties, List<Config> uploadTargets) {
        this.revision = revision;
        this.sessionId = sessionId;
        // Each collection is copied and then wrapped; a null argument makes the copy constructor
        // throw NullPointerException.
        this.experiments = Collections.unmodifiableList(new ArrayList<>(experiments));
        this.conditions = Collections.unmodifiableList(new ArrayList<>(conditions));
        this.flagRules = Collections.unmodifiableList(new ArrayList<>(flagRules));
        this.deviceProperties = Collections.unmodifiableMap(new HashMap<>(deviceProperties));
        this.uploadTargets = Collections.unmodifiableList(new ArrayList<>(uploadTargets));
    }

    /** Parses a configuration downloaded from the server. */
    public static ServerConfig parse(JSONObject response, Analytics analytics) throws JSONException, ApiException {
        return fromJson(response, analytics);
    }

    public static ServerConfig fromJson(JSONObject json, Analytics analytics) throws JSONException {
        List<Experiment> experiments = new ArrayList<>();
        JSONArray experimentArray = json.optJSONArray("experiments");
        for (int index = 0; experimentArray != null && index < experimentArray.length(); index++) {
            // getJSONObject throws when an element is not an object, and that fails the whole
            // parse.
            experiments.add(Experiment.fromJson(experimentArray.getJSONObject(index), analytics));
        }
        List<TriggerCondition> conditions = new ArrayList<>();
        JSONArray conditionArray = json.optJSONArray("conditions");
        for (int index = 0; conditionArray != null && index < conditionArray.length(); index++) {
            conditions.add(TriggerCondition.fromJson(conditionArray.getJSONObject(index), analytics));
        }
        List<FlagRule> flagRules = new ArrayList<>();
        JSONArray ruleArray = json.optJSONArray("flagRules");
        for (int index = 0; ruleArray != null && index < ruleArray.length(); index++) {
            flagRules.add(FlagRule.fromJson(ruleArray.getJSONObject(index), analytics));
        }
        Map<String, Object> deviceProperties = new HashMap<>();
        JSONObject properties = json.optJSONObject("deviceProperties");
        for (int index = 0; properties != null && index < properties.length(); index++) {
            // names() lists the keys, and each value is unwrapped from its JSON form before it is
            // stored.
            String name = properties.names().getString(index);
            deviceProperties.put(name, JsonUtils.unwrap(properties.get(name)));
        }
        List<Config> uploadTargets = new ArrayList<>();
        JSONArray targetArray = json.optJSONArray("uploadTargets");
        for (int index = 0; targetArray != null && index < targetArray.length(); index++) {
            // Nested targets go through the same parser, so each one needs its own revision.
            uploadTargets.add(fromJson(targetArray.getJSONObject(index), analytics));
        }
        // revision is required and throws when missing; sessionId defaults to 0.
        return new ServerConfig(json.getInt("revision"), json.optInt("sessionId"), experiments, conditions,
                flagRules, deviceProperties, uploadTargets);
    }

    public JSONObject toJson() throws JSONException {
        JSONArray experimentArray = new JSONArray();
        for (Experiment experiment : experiments) {
            experimentArray.put(experiment.toJson());
        }
        JSONArray ruleArray = new JSONArray();
        for (FlagRule rule : flagRules) {
            ruleArray.put(rule.toJson());
        }
        JSONArray targetArray = new JSONArray();
        for (Config target : uploadTargets) {
            // Only ServerConfig targets can be written; any other Config implementation is left
            // out of the array.
            if (target instanceof ServerConfig) {
                targetArray.put(((ServerConfig) target).toJson());
            }
        }
        // Conditions are written by TriggerCondition.toJsonArray, and the other lists element by
        // element.
        return new JSONObject()
                .put("uploadTargets", targetArray)
                .put("revision", revision)
                .put("sessionId", sessionId)
                .put("experiments", experimentArray)
                .put("conditions", TriggerCondition.toJsonArray(conditions))
                .put("flagRules", ruleArray)
                .put("deviceProperties", new JSONObject(deviceProperties));
    }

    @Override
    public int getSessionId() {
        return sessionId;
    }

    @Override
    public int getRevision() {
        return revision;
    }

    @Override
    public List<Config> getUploadTargets() {
        return uploadTargets;
    }

    public List<Experiment> getExperiments() {
        return experiments;
    }

    public Experiment getExperiment(long id) {
        // Linear scan in list order: the first experiment with that test id wins, and null means
        // none.
        for (Experiment experiment : experiments) {
            if (experiment.getTestId() == id) {
                return experiment;
            }
        }
        return null;
    }

    public List<TriggerCondition> getConditions() {
        return conditions;
    }

    public List<FlagRule> getFlagRules() {
        return flagRules;
    }

    public Map<String, Object> getDeviceProperties() {
        return deviceProperties;
    }

    /** Sets the chain that also sees every experiment the next visitors walk (tracing). */
    public void setChain(HandlerChain chain) {
        this.chain = chain;
    }

    /** Hands each experiment, in order, to the visitor and to the chain that is set. */
    public void accept(Visitor visitor) {
        // Read once, so a setChain during the walk does not affect this walk.
        HandlerChain observer = this.chain;
        for (Experiment experiment : experiments) {
            visitor.visit(experiment);
            // Skipped when the chain is itself the visitor, so the chain never sees an experiment
            // twice.
            if (observer != null && observer != visitor) {
                observer.visit(experiment);
            }
        }
    }
}
