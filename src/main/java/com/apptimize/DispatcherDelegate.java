/*
 * Routes the editor's commands into the owner's activity runner. Applied messages go through
 * dispatch as an ApplyMessageStep, and state reports go through runWhenActive.
 */
package com.apptimize;

import org.json.JSONObject;

// ComponentTree's receiver of the editor's commands: applies the changes they carry to the current
// activity and answers through the editor bridge.
class DispatcherDelegate implements UpdateListener {
    final ComponentTree owner;

    DispatcherDelegate(ComponentTree owner, Void unused) {
        this.owner = owner;
    }

    @Override
    public void onUpdate() {
        // A data update makes the owner schedule a reload.
        owner.scheduleReload();
    }

    /**
     * The five apply methods share one path and differ only in the name the caller uses.
     */
    void applyState(JSONObject message) {
        apply(message);
    }

    void applySettings(JSONObject message) {
        apply(message);
    }

    void applyFlags(JSONObject message) {
        apply(message);
    }

    void applyMetrics(JSONObject message) {
        apply(message);
    }

    void applyIdentity(JSONObject message) {
        apply(message);
    }

    void reportState(JSONObject message) {
        // Uses runWhenActive rather than dispatch, so forwarding follows the runner's
        // active-activity rule.
        owner.activityRunner.runWhenActive(new MessageForwardTask(this, message));
    }

    private void apply(JSONObject message) {
        owner.activityRunner.dispatch(new ApplyMessageStep(this, message));
    }
}
