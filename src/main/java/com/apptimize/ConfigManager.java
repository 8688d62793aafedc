/*
 * A thin facade with no state of its own: each method forwards to the fetcher, the experiment
 * manager or the device identity.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

// What the editor connection reads and changes of the configuration: downloads it again, applies one
// the editor sends, and gives the user's identity, attributes and forced variants.
class ConfigManager {
    // Key of the queue that configuration refreshes run on.
    static final Object executor = new Object();
    private final ConfigFetcher fetcher;
    private final ExperimentManager experiments;

    ConfigManager(ConfigFetcher fetcher, ExperimentManager experiments) {
        this.fetcher = fetcher;
        this.experiments = experiments;
    }

    void refresh() {
        // The caller is not told whether the fetcher actually started a download.
        fetcher.refresh();
    }

    void addListener(EditorEventForwarder listener) {
        experiments.addEventListener(listener);
    }

    void apply(ServerConfig config) {
        experiments.processEvent(config);
    }

    String getUserId() {
        return experiments.getUserId();
    }

    String getAnonymousUserId() {
        // The anonymous id is the device id, not a value the experiment manager holds.
        return DeviceIdentity.getDeviceId();
    }

    Map<String, Object> getUserAttributes() {
        return experiments.getUserAttributes();
    }

    Map<String, Object> getAppAttributes() {
        return experiments.getDeviceAttributes();
    }

    Set<Long> getPilotIds() {
        SessionRecord state = experiments.getCurrentState();
        // Before any state exists this gives an empty set rather than null.
        return state == null ? Collections.<Long>emptySet() : state.getForcedIds();
    }

    List<Map<String, Object>> getProperties() {
        return experiments.getCustomProperties();
    }

    // The tests of the configuration, by name.
    Map<String, ApptimizeTestInfo> getEntries() {
        return experiments.getTestInfos();
    }
}
