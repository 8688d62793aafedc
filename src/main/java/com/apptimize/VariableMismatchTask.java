/*
 * Defers one debug log line describing a checksum mismatch until run; the broker constructor only
 * borrows ProcessMessageBroker's shared log tag.
 */
package com.apptimize;

import java.util.Arrays;

// Details of a mismatch the service process found: a client's checksum for a call differs from its own.
class VariableMismatchTask extends BaseRunnable {
    final String tag;
    final String variableName;
    final String entryName;
    final Object[] args;
    final long remoteVersion;
    final long localVersion;

    VariableMismatchTask(ProcessMessageBroker broker, String variableName, String entryName, Object[] args, long remoteVersion, long localVersion) {
        this(ProcessMessageBroker.logTag, variableName, entryName, args, remoteVersion, localVersion);
    }

    VariableMismatchTask(String tag, String variableName, String entryName, Object[] args, long remoteVersion, long localVersion) {
        this.tag = tag;
        this.variableName = variableName;
        this.entryName = entryName;
        this.args = args;
        this.remoteVersion = remoteVersion;
        this.localVersion = localVersion;
    }

    @Override
    public void run() {
        // Example: names "v" and "get", args {1, 2}, versions 5 and 6 log "v.get[1, 2] 5 != 6";
        // null args print as "null".
        ApptimizeLog.logDebug(tag, variableName + "." + entryName + Arrays.toString(args) + " " + remoteVersion + " != " + localVersion);
    }
}
