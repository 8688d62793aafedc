/*
 * HashMap holding the one key and value given at construction, plus a reference to the
 * ExperimentManager that made it.
 */
package com.apptimize;

import java.util.HashMap;

// A one-entry attribute map built by ExperimentManager.setAttribute.
class SingleAttributeMap extends HashMap<String, Object> {
    final ExperimentManager manager;

    SingleAttributeMap(ExperimentManager manager, String key, Object value) {
        super();
        this.manager = manager;
        this.put(key, value);
    }
}
