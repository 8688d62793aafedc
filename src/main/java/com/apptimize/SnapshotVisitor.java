/*
 * Fans each visited experiment out to a chain of stages and then to one sink, and carries the app
 * and user key the walk is made for.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks a config for one user (app key and user key): each experiment goes first to the stages
 * added, which work out what they decide about it, then to the sink, which reads their decisions.
 */
class SnapshotVisitor implements AllocationStage {
    private final String appKey;
    private final String userKey;
    private final AllocationStage sink;
    private final List<AllocationStage> stages = new ArrayList<>();

    SnapshotVisitor(String appKey, String userKey, AllocationStage sink) {
        this.appKey = appKey;
        this.userKey = userKey;
        this.sink = sink;
    }

    /**
     * Stages are kept in the order they are added and see each experiment in that order; returning
     * this lets calls chain.
     */
    SnapshotVisitor add(AllocationStage stage) {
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
    public void visit(Experiment experiment) {
        for (AllocationStage stage : stages) {
            stage.visit(experiment);
        }
        // The sink runs after every stage, so it reads their decisions about this experiment
        // before the next experiment is visited.
        sink.visit(experiment);
    }
}
