package com.apptimize;

import java.util.ArrayList;
import java.util.List;

// The root scope of the tree: all current changes, and a version that grows with each update.
class BindingScope extends Scope {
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

    // Replaces the changes; entries that are not changes are skipped.
    synchronized void update(List entries) {
        List<Match> matches = new ArrayList<>();
        if (entries != null) {
            for (Object entry : entries) {
                if (entry instanceof Entry) {
                    matches.add(new Match((Entry) entry, 0));
                }
            }
        }
        this.pending = matches;
        id++;
    }
}
