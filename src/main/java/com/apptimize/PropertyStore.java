/*
 * collect builds a fresh HashMap on each call and never reads the scope, so a caller may fill the
 * map it gets back.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

// Session properties that the event queue stamps on every event, per process. Nothing in the library
// learns any, so each scope's set is empty.
class PropertyStore {
    // A copy of the scope's properties.
    Map<String, Object> collect(PropertyScope scope) {
        return new HashMap<String, Object>();
    }
}
