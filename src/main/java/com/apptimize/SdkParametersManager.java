/*
 * Accumulates library values in a synchronized map. apply merges an update, with later keys
 * replacing earlier ones, and getValues returns a read-only copy.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// Values about the library itself that targeting rules may test (EvalContext), merged in as they are learnt.
final class SdkParametersManager {
    private final Map<String, Object> values = new HashMap<String, Object>();

    SdkParametersManager(Analytics platform, boolean debuggable) {
    }

    synchronized void apply(Map<String, ?> update) {
        // A null update is ignored.
        if (update != null) {
            values.putAll(update);
        }
    }

    synchronized Map<String, Object> getValues() {
        return Collections.unmodifiableMap(new HashMap<String, Object>(values));
    }
}
