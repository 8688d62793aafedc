package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks a config for one user (app key and user key): each experiment goes first to the stages
 * added, which work out what they decide about it, then to the sink, which reads their decisions.
 */
class SnapshotVisitor implements Context2 {
    private final String appKey;
    private final String userKey;
    private final Context2 sink;
    private final List<Context2> stages = new ArrayList<>();

    SnapshotVisitor(String appKey, String userKey, Context2 sink) {
        this.appKey = appKey;
        this.userKey = userKey;
        this.sink = sink;
    }

    SnapshotVisitor add(Context2 stage) {
        stages.add(stage);
        return this;
    }

    String getAppKey() {
        return appKey;
    }

    String getUserKey() {
        return userKey;
    }

    @Override
    public void visit(ResponseData experiment) {
        for (Context2 stage : stages) {
            stage.visit(experiment);
        }
        sink.visit(experiment);
    }
}
