/*
 * Holds the editor connection, config and activity runner for one tree. send forwards a message
 * when a dispatcher exists, and refresh schedules a new screen capture of the current activity.
 */
package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

// The tree's side of an editor session: sends messages over the editor connection and, when the
// screen changed, has the current activity shot and described again.
class EditorBridge {
    final ComponentTree tree;
    final MessageDispatcher dispatcher;
    final ConfigCache config;
    final ActivityRunner runner;
    final ScreenshotController screenshots;
    // Identifies the change set the editor last applied
    String identifier;

    EditorBridge(ComponentTree tree, MessageDispatcher dispatcher, ConfigCache config, ActivityRunner runner) {
        this.tree = tree;
        this.dispatcher = dispatcher;
        this.config = config;
        this.runner = runner;
        // The screenshot controller is made here and shares the tree and runner.
        this.screenshots = new ScreenshotController(tree, runner);
    }

    void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    void refresh() {
        // Does nothing without a connected dispatcher, or when a config is present and disabled; a
        // null config counts as enabled.
        if (dispatcher == null || !dispatcher.isConnected() || (config != null && !config.isEnabled())) {
            return;
        }
        Activity activity = runner.tracker.getActivity();
        // With no current activity there is nothing to capture, so nothing is scheduled.
        if (activity != null) {
            runner.runWhenActive(new ActivityDispatchTask(screenshots, activity));
        }
    }

    void send(JSONObject message) {
        // A null dispatcher drops the message silently.
        if (dispatcher != null) {
            dispatcher.enqueue(message);
        }
    }
}
