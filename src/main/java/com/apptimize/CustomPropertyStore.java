/*
 * Holds a list of property maps guarded by the instance lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Custom properties that targeting reads.
public class CustomPropertyStore {
    private final List<Map<String, Object>> properties = new ArrayList<>();

    public synchronized List<Map<String, Object>> getProperties() {
        // Returns a new list made under the lock, so callers can iterate it freely. The maps
        // inside it are the stored ones, not copies.
        return new ArrayList<>(properties);
    }
}
