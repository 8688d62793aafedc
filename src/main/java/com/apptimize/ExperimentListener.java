/*
 * Listens for test changes and asks the component tree to reload. Tracked events are ignored.
 */
package com.apptimize;

import java.util.Map;

// A touched test may change the visual changes in force: the tree reloads them.
class ExperimentListener implements TestEventListener {
    final ComponentTree tree;

    ExperimentListener(ComponentTree tree, Object unused) {
        this.tree = tree;
    }

    @Override
    public void onTestChanged(long testId) {
        tree.scheduleReload();
    }

    @Override
    public void onEvent(String eventName, EventType type, Map<String, Object> attributes) {
    }
}
