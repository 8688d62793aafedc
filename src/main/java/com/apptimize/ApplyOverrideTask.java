/*
 * For the one property the target names, writes the node's stored value back onto the view, with
 * the binding's updating flag raised during the writes.
 */
package com.apptimize;

import android.view.View;

// Sets a node's changed value on a property again, after the app wrote the property itself.
class ApplyOverrideTask extends BaseRunnable {
    final ViewBinding binding;
    final MethodTarget target;
    final View view;

    ApplyOverrideTask(ViewBinding binding, MethodTarget target, View view) {
        this.binding = binding;
        this.target = target;
        this.view = view;
    }

    @Override
    public void run() {
        // The previous flag is saved and restored rather than cleared, so a nested run leaves an
        // outer run's flag intact; the finally restores it even if a setter throws.
        final boolean wasUpdating = binding.updating;
        binding.updating = true;
        try {
            for (Scope.Entry entry : binding.state.getEntries()) {
                // Every matching entry is written, so with duplicate entries the last one's value
                // remains.
                if (target.getName().equals(entry.property)) {
                    target.setValue(view, entry.value);
                }
            }
        } finally {
            binding.updating = wasUpdating;
        }
    }
}
