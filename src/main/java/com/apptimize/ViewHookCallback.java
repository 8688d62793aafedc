/*
 * Makes two passes over the node's state entries. The first resolves each property to a
 * MethodTarget, then reverts and forgets every override outside that set. The second records
 * originals and applies the state.
 */
package com.apptimize;

import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

// Runs on the UI thread after a node's state changed: properties no longer changed get their
// values from before back, and the changes of the state are set on the view. The value a
// property had before its first change is kept in the node's overrides.
class ViewHookCallback extends BaseRunnable {
    static final String TAG = ViewHookCallback.class.getSimpleName();
    final ViewBinding binding;
    final View view;

    ViewHookCallback(ViewBinding binding, View view) {
        this.binding = binding;
        this.view = view;
    }

    @Override
    public void run() {
        List<MethodTarget> kept = new ArrayList<>();
        for (Scope.Entry entry : binding.state.getEntries()) {
            // Entries with no property, or whose property has no target on this view, take no part
            // in either pass.
            MethodTarget target = entry.property == null ? null : binding.targetFinder.findTarget(view, entry.property);
            if (target != null) {
                kept.add(target);
            }
        }
        binding.revertOverridesExcept(kept);
        // Dropping forgotten targets means a property that comes back later gets its value at that
        // time recorded as the original anew; kept.contains relies on MethodTarget equality.
        for (Iterator<Map.Entry<MethodTarget<?, ?, ?>, Object>> it = binding.overrides.entrySet().iterator(); it.hasNext(); ) {
            if (!kept.contains(it.next().getKey())) {
                it.remove();
            }
        }

        final boolean wasUpdating = binding.updating;
        // The flag marks these writes as the binding's own; the old value is restored in finally,
        // so a nested run keeps its outer setting.
        binding.updating = true;
        try {
            for (Scope.Entry entry : binding.state.getEntries()) {
                MethodTarget target = entry.property == null ? null : binding.targetFinder.findTarget(view, entry.property);
                if (target == null) {
                    continue;
                }
                Object current;
                try {
                    current = target.getValue(view);
                } catch (TargetAccessException e) {
                    ApptimizeLog.logWarningWithThrowable(TAG, target.getName(), e);
                    continue;
                }
                // Only the first capture is stored, so repeated runs keep the value from before
                // any change rather than an applied one.
                if (!binding.overrides.containsKey(target)) {
                    binding.overrides.put(target, current);
                }
                // a value already in place is not set again, so a layout pass does not start another
                try {
                    if (JsonUtils.valuesEqual(current, entry.value)) {
                        continue;
                    }
                } catch (JSONException e) {
                    // If the comparison throws, the value is set anyway.
                    ApptimizeLog.logWarningWithThrowable(TAG, target.getName(), e);
                }
                target.setValue(view, entry.value);
            }
        } finally {
            binding.updating = wasUpdating;
        }
    }
}
