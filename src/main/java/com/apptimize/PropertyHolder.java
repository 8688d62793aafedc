/*
 * The constructor copies the given list into an unmodifiable one, so the caller's later changes
 * don't show and getEntries rejects edits.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// The local properties of a session, in order.
public class PropertyHolder {
    private final List<PropertyEntry> entries;

    public PropertyHolder(List<PropertyEntry> entries) {
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
    }

    public List<PropertyEntry> getEntries() {
        return entries;
    }
}
