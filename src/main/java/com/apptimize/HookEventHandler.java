package com.apptimize;

// Takes the events that view nodes dispatch: a named event is recorded as the app's event.
class HookEventHandler {
    static final String TAG = HookEventHandler.class.getSimpleName();
    final ComponentTree tree;

    HookEventHandler(ComponentTree tree) {
        this.tree = tree;
    }

    void dispatch(Object event) {
        if (event instanceof String) {
            tree.experiments.recordEvent((String) event);
        } else {
            ApptimizeLog.logDebug(TAG, String.valueOf(event));
        }
    }
}
