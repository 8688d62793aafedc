/*
 * Root of the scope chain. update parses the change list into entries and wraps each in a match
 * with no path segment consumed yet, which the view nodes below narrow down.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

// The root scope of the tree: all current changes, and a version that grows with each update.
class BindingScope extends Scope {
    /**
     * Starts at 0 and rises by one on every update, so a reader can tell whether the changes have
     * moved on since it last looked.
     */
    private int id;

    private BindingScope() {
        super(new ArrayList<Match>());
    }

    static BindingScope create() {
        return new BindingScope();
    }

    synchronized Integer getId() {
        return id;
    }

    // Replaces the changes with those the change list's nodes hold.
    synchronized void update(List entries) {
        List<Entry> changes = new ArrayList<>();
        // A null list, or items that are not JsonNode, give no changes, but the version still
        // rises.
        if (entries != null) {
            for (Object entry : entries) {
                if (entry instanceof JsonNode) {
                    Entry.read((JsonNode) entry, changes);
                }
            }
        }
        List<Match> matches = new ArrayList<>();
        for (Entry change : changes) {
            // No segment of the path is matched yet, so the whole path is still to walk from the
            // root.
            matches.add(new Match(change, 0));
        }
        // The old list is replaced whole rather than edited.
        this.pending = matches;
        id++;
    }
}
