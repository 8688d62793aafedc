package com.apptimize;

import java.util.Arrays;

// Details of a mismatch the service process found: a client's checksum for a call differs from its own.
class VariableMismatchTask extends BaseRunnable {
    final ProcessMessageBroker broker;
    final String variableName;
    final String entryName;
    final Object[] args;
    final long remoteVersion;
    final long localVersion;

    VariableMismatchTask(ProcessMessageBroker broker, String variableName, String entryName, Object[] args, long remoteVersion, long localVersion) {
        this.broker = broker;
        this.variableName = variableName;
        this.entryName = entryName;
        this.args = args;
        this.remoteVersion = remoteVersion;
        this.localVersion = localVersion;
    }

    @Override
    public void run() {
        ApptimizeLog.logDebug(ProcessMessageBroker.logTag, variableName + "." + entryName + Arrays.toString(args) + " " + remoteVersion + " != " + localVersion);
    }
}
