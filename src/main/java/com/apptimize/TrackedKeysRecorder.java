package com.apptimize;

/** Records in TrackedKeys the experiments the user takes part in. */
class TrackedKeysRecorder implements AllocationStage {
    private final TrackedKeys trackedKeys;
    private TrackedSink trackedSink;

    TrackedKeysRecorder(TrackedKeys trackedKeys) {
        this.trackedKeys = trackedKeys;
    }

    @Override
    public void visit(ResponseData experiment) {
        if (trackedSink.isTracked(experiment)) {
            trackedKeys.add(experiment);
        }
    }

    static TrackedSink _access$1802(TrackedKeysRecorder recorder, TrackedSink sink) {
        recorder.trackedSink = sink;
        return sink;
    }
}
