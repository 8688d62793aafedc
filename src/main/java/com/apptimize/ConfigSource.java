/*
 * Reads the change lists and their validity from the experiment manager on each call, keeping no
 * copy.
 */
package com.apptimize;

import java.util.List;

// The change lists that the tree applies: the flags of the experiment manager's current snapshot.
// A list is valid to apply once there is a snapshot; before one it is empty and says nothing.
class ConfigSource {
    final ExperimentManager experiments;

    ConfigSource(ExperimentManager experiments) {
        this.experiments = experiments;
    }

    List getEntries() {
        // Returns a raw, untyped list. BindingScope.update keeps only its JsonNode items.
        return experiments.getExperiments();
    }

    boolean isValid(List entries) {
        return experiments.getCurrentSnapshot() != null;
    }
}
