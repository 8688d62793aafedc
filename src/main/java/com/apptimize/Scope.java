/*
 * Tracks which visual changes still apply while the binding tree is walked from its root down.
 * Entry.read turns a JSON change list into Entries, and a Scope holds Matches that pair each Entry
 * with how far its key path has matched. advance filters the pending matches against one key and
 * moves the survivors one step on. derive wraps that result as a new Scope for a binder root, and
 * childScope wraps it as a BindingState for a view node. DEFAULT starts with nothing pending, so
 * everything derived from it is empty too.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The visual changes that still apply below a point of the binding tree. Each change is held with
// how many elements of its path the keys met so far have matched.
public class Scope {
    static final String TAG = Scope.class.getSimpleName();
    /**
     * Holds an empty immutable list, so advance on it always returns an empty list.
     */
    public static final Scope DEFAULT = new Scope(Collections.<Match>emptyList());

    // A visual change: the keys leading to a view, the property set on it (or none), and the actions
    // and event rules the view carries while the change applies.
    public static class Entry {
        /**
         * These are the keys from the top of the match down to the target view, and its size is
         * the upper bound of Match.matched.
         */
        final List<ValueMap> path;
        final String property;
        final Object value;
        final List<ActionSpec> actions;
        final List<EventRule> rules;

        public Entry(List<ValueMap> path, String property, Object value, List<ActionSpec> actions, List<EventRule> rules) {
            this.path = path;
            this.property = property;
            this.value = value;
            // Null actions or rules become empty lists, so readers can iterate without null
            // checks; the path list is kept as given.
            this.actions = actions == null ? Collections.<ActionSpec>emptyList() : actions;
            this.rules = rules == null ? Collections.<EventRule>emptyList() : rules;
        }

        // Reads the changes of a change list's node: an array of nodes, or one change {"path": [view keys],
        // "property": name, "value": value, "actions": response, "rules": [{"trigger": t, "event": e}]}.
        // These keys are this reader's own.
        static void read(JsonNode node, List<Entry> changes) {
            // Nested nodes are read first, depth first, so their changes come before the node's
            // own change in the list.
            for (JsonNode item : node.items) {
                read(item, changes);
            }
            // Only an object node is a change; other values add nothing beyond their children.
            if (!(node.value instanceof JSONObject)) {
                return;
            }
            JSONObject json = (JSONObject) node.value;
            try {
                List<EventRule> rules = new ArrayList<>();
                JSONArray ruleArray = json.optJSONArray("rules");
                for (int index = 0; ruleArray != null && index < ruleArray.length(); index++) {
                    // getJSONObject and getString throw when a rule is not an object or has no
                    // trigger, and that skips the whole change, not just the rule.
                    JSONObject rule = ruleArray.getJSONObject(index);
                    rules.add(new EventRule(rule.getString("trigger"), rule.get("event")));
                }
                JSONObject actions = json.optJSONObject("actions");
                // The path key is required: without it getJSONArray throws and the change is
                // skipped. property is null when absent, and actions is parsed only when it is an
                // object.
                changes.add(new Entry(ValueMap.fromJsonArray(json.getJSONArray("path")), json.optString("property", null),
                        JsonUtils.unwrap(json.opt("value")), actions == null ? null : ActionParser.parseActions(actions), rules));
            } catch (JSONException e) {
                // Changes already added stay in the list; only the failing one is dropped.
                ApptimizeLog.logWarningWithThrowable(TAG, "change skipped", e);
            }
        }
    }

    static final class Match {
        final Entry entry;
        /**
         * Number of path elements already matched, from 0 up to the path size.
         */
        final int matched;

        Match(Entry entry, int matched) {
            this.entry = entry;
            this.matched = matched;
        }
    }

    /**
     * Each match here is still waiting for the key at index matched of its path.
     */
    List<Match> pending;

    Scope(List<Match> pending) {
        this.pending = pending;
    }

    // The matches whose next path element matches the key, one element further on.
    final List<Match> advance(ValueMap key, ValueLookup lookup) {
        List<Match> result = new ArrayList<>();
        for (Match match : pending) {
            // A match is dropped when it is complete (matched equals the path size) or when its
            // next element does not match; a negative count from countMatches counts as no match.
            // Example: path [A, B] at 0 goes to 1 on key A and to 2 on key B, and one level deeper
            // it is gone because 2 equals the size.
            if (match.matched < match.entry.path.size()
                    && match.entry.path.get(match.matched).countMatches(key, lookup) >= 0) {
                result.add(new Match(match.entry, match.matched + 1));
            }
        }
        return result;
    }

    // Scope of a binder whose root target is the given key.
    public Scope derive(ValueMap target, ValueLookup lookup) {
        return new Scope(advance(target, lookup));
    }

    // State of a view node whose key is the given key.
    public BindingState childScope(ValueMap key, ValueLookup lookup) {
        // Same filtering as derive; the survivors go into a BindingState instead of a Scope.
        return new BindingState(advance(key, lookup));
    }
}
