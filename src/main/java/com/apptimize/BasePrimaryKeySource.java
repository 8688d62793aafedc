package com.apptimize;

/** The participation key of the visitor's user in an experiment: app key, user key and test id; null without a user key. */
class BasePrimaryKeySource implements Context2 {
    private SnapshotVisitor visitor;

    @Override
    public void visit(ResponseData experiment) {
    }

    String keyOf(ResponseData experiment) {
        if (visitor.getUserKey() == null) {
            return null;
        }
        return visitor.getAppKey() + '/' + visitor.getUserKey() + '/' + experiment.getTestId();
    }

    static SnapshotVisitor _access$1402(BasePrimaryKeySource source, SnapshotVisitor visitor) {
        source.visitor = visitor;
        return visitor;
    }
}
