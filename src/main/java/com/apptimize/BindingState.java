/*
 * Splits the matches handed down from the parent scope once, at construction. The applied entries
 * then supply this view's actions and rules, and the pending matches go on to its children.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// The state of a view node: the changes whose whole path ends at the view, and those still
// pending for its children.
class BindingState extends Scope {
    private final List<Entry> applied = new ArrayList<>();

    BindingState(List<Match> matches) {
        super(new ArrayList<Match>());
        for (Match match : matches) {
            // A match whose count equals its path length has consumed every segment. With a path
            // of 3, matched 3 is applied here, while matched 2 waits for a child.
            if (match.matched == match.entry.path.size()) {
                applied.add(match.entry);
            } else {
                pending.add(match);
            }
        }
    }

    static BindingState empty() {
        return new BindingState(Collections.<Match>emptyList());
    }

    boolean isEmpty() {
        // True when no change touches this view or anything below it.
        return applied.isEmpty() && pending.isEmpty();
    }

    List<Entry> getEntries() {
        return applied;
    }

    List<ActionSpec> getActions() {
        // A fresh list is built on each call, in entry order.
        List<ActionSpec> actions = new ArrayList<>();
        for (Entry entry : applied) {
            actions.addAll(entry.actions);
        }
        return actions;
    }

    List<EventRule> getRules() {
        List<EventRule> rules = new ArrayList<>();
        for (Entry entry : applied) {
            rules.addAll(entry.rules);
        }
        return rules;
    }

    Integer getKey() {
        // The key comes from the applied list's contents, so two states with the same entries in
        // the same order share a key whatever their pending matches.
        return applied.hashCode();
    }
}
