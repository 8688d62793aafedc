/*
 * Holds read-only copies of an evaluation's results together with the SessionRecord they came
 * from. Experiments are kept only as ids; getExperiments looks them up again in the session's
 * ServerConfig. compare uses that lookup to diff the enrolled ids of two snapshots and report each
 * change to a SnapshotChangeHandler. Experiments that were left are taken from the old snapshot's
 * config, and ones that were joined from the new snapshot's config.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The outcome of evaluating a session's config: the variables and feature variables the user
 * gets, the experiment id behind each name, the ids of the experiments the user takes part in,
 * the matched keys and the flags. Immutable.
 */
public class StateSnapshot {
    private final SessionRecord state;
    private final Map<String, ValueResult> variables;
    private final Map<String, ValueResult> featureVariables;
    private final Map<String, Long> testIds;
    private final Set<Long> trackedKeys;
    private final Set<String> matchedKeys;
    private final List<JsonNode> flags;

    public StateSnapshot(SessionRecord state, Map<String, ValueResult> variables, Map<String, ValueResult> featureVariables,
            Map<String, Long> testIds, Set<Long> trackedKeys, Set<String> matchedKeys, List<JsonNode> flags) {
        this.state = state;
        // Each collection is copied and then wrapped, so the snapshot stays as built whatever the
        // caller later does to its arguments, and every getter returns a read-only view.
        this.variables = Collections.unmodifiableMap(new HashMap<>(variables));
        this.featureVariables = Collections.unmodifiableMap(new HashMap<>(featureVariables));
        this.testIds = Collections.unmodifiableMap(new HashMap<>(testIds));
        this.trackedKeys = Collections.unmodifiableSet(new HashSet<>(trackedKeys));
        this.matchedKeys = Collections.unmodifiableSet(new HashSet<>(matchedKeys));
        this.flags = Collections.unmodifiableList(new ArrayList<>(flags));
    }

    public SessionRecord getSession() {
        return state;
    }

    public Map<String, ValueResult> getVariables() {
        return variables;
    }

    public Map<String, ValueResult> getFeatureVariables() {
        return featureVariables;
    }

    public Map<String, Long> getTestIds() {
        return testIds;
    }

    public Set<Long> getTrackedKeys() {
        return trackedKeys;
    }

    public Set<String> getMatchedKeys() {
        return matchedKeys;
    }

    public List<JsonNode> getFlags() {
        return flags;
    }

    /** The ids of the experiments the user takes part in. */
    public Set<Long> getEnrolledIds() {
        // Returns the same set as getTrackedKeys.
        return trackedKeys;
    }

    /** The experiments of this snapshot's config with the given ids (unknown ids are skipped). */
    public List<Experiment> getExperiments(Set<Long> ids) {
        List<Experiment> experiments = new ArrayList<>();
        // With no session, or a config that is not a ServerConfig, no experiment can be found and
        // the list is empty.
        if (state == null || !(state.getConfig() instanceof ServerConfig)) {
            return experiments;
        }
        ServerConfig config = (ServerConfig) state.getConfig();
        for (Long id : ids) {
            Experiment experiment = config.getExperiment(id);
            if (experiment != null) {
                experiments.add(experiment);
            }
        }
        return experiments;
    }

    /**
     * Tells the handler of each experiment the user left (in the old snapshot only) and of each
     * one the user joined (in the new snapshot only). A null snapshot has no experiments.
     */
    public static void compare(StateSnapshot oldSnapshot, StateSnapshot newSnapshot, SnapshotChangeHandler handler) {
        // Example: old ids {1, 2} and new ids {2, 3} give onUnenrolled for 1, then onEnrolled for
        // 3. With a null old snapshot every new id counts as joined; with a null new one every old
        // id counts as left. All unenrolled calls come before any enrolled call.
        Set<Long> oldIds = oldSnapshot == null ? Collections.<Long>emptySet() : oldSnapshot.getEnrolledIds();
        Set<Long> newIds = newSnapshot == null ? Collections.<Long>emptySet() : newSnapshot.getEnrolledIds();
        if (oldSnapshot != null) {
            Set<Long> left = new HashSet<>(oldIds);
            left.removeAll(newIds);
            // Left experiments are looked up in the old snapshot's config, since the new one may
            // no longer hold them; ids a config lacks are skipped without a call.
            for (Experiment experiment : oldSnapshot.getExperiments(left)) {
                handler.onUnenrolled(experiment);
            }
        }
        if (newSnapshot != null) {
            Set<Long> joined = new HashSet<>(newIds);
            joined.removeAll(oldIds);
            for (Experiment experiment : newSnapshot.getExperiments(joined)) {
                handler.onEnrolled(experiment);
            }
        }
    }
}
