/*
 * Answers a name with a view property: the finder maps the view and name to a MethodTarget, then
 * the override map or the target's reader gives the value.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

// Looks up a view's properties by name; an overridden property gives its value from before the override.
class ViewValueSource implements ValueLookup {
    private final TargetFinder finder;
    private final View view;
    private final Map<MethodTarget<?, ?, ?>, Object> overrides;

    ViewValueSource(TargetFinder finder, View view, Map<MethodTarget<?, ?, ?>, Object> overrides) {
        this.finder = finder;
        this.view = view;
        this.overrides = overrides;
    }

    @Override
    public Object lookup(String key) {
        MethodTarget<?, ?, ?> target = finder.findTarget(view, key);
        if (target == null) {
            return null;
        }
        // containsKey is used rather than a null get, so an override stored as null is still
        // returned and the view is not read.
        if (overrides.containsKey(target)) {
            return overrides.get(target);
        }
        try {
            return target.getValue(view);
        } catch (TargetAccessException e) {
            return null;
        }
    }
}
