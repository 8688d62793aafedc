/*
 * Keeps the context for its resources and an EditorBridge that stays null until setBridge.
 * applyChanges ignores the list and runs onReady on the caller's thread before returning.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;

import java.util.List;

// Gives the tree the app's resources and readies the resources a change list needs before it applies.
class ResourceHost {
    private final Context context;
    EditorBridge bridge;

    ResourceHost(Context context) {
        this.context = context;
    }

    Resources getResources() {
        return context.getResources();
    }

    void setBridge(EditorBridge bridge) {
        this.bridge = bridge;
    }

    // Changes refer only to resources packaged with the app, so they are ready at once.
    void applyChanges(List changes, BaseRunnable onReady) {
        onReady.run();
    }
}
