/*
 * An allocation stage that builds one key string per visited experiment from the visitor's app
 * key, a user and the test id, and answers keyOf only for the last experiment visited.
 */
package com.apptimize;

/**
 * The participation key of the visitor's user in an experiment: app key, user key and test id. A user
 * without a customer id is the anonymous user that the editor's snapshots name, the device id
 * (ConfigManager.getAnonymousUserId); null when there is neither.
 */
class ParticipationKeySource implements AllocationStage {
    private SnapshotVisitor visitor;
    // The experiment visited last and its key.
    private Experiment experiment;
    private String key;

    @Override
    public void visit(Experiment experiment) {
        // The visitor's user key wins; without one, the device id is used.
        String user = visitor.getUserKey() != null ? visitor.getUserKey() : DeviceIdentity.getDeviceId();
        this.experiment = experiment;
        // E.g. app key abc, user u1 and test 42 give abc/u1/42; with no user, the key is null.
        key = user == null ? null : visitor.getAppKey() + '/' + user + '/' + experiment.getTestId();
    }

    String keyOf(Experiment experiment) {
        return experiment == this.experiment ? key : null;
    }

    /**
     * Returns the visitor it set, so the call can be used inside an assignment chain.
     */
    static SnapshotVisitor setVisitor(ParticipationKeySource source, SnapshotVisitor visitor) {
        source.visitor = visitor;
        return visitor;
    }
}
