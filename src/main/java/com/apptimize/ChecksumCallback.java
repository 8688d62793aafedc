/*
 * Logs, under the transport's tag, the process name, the mismatched variable's name and both
 * checksums.
 */
package com.apptimize;

// Details of a variable whose checksum still differed from the service's after the wait.
class ChecksumCallback extends BaseRunnable {
    final LogChecksumTask task;
    final String processName;

    ChecksumCallback(LogChecksumTask task, String processName) {
        this.task = task;
        this.processName = processName;
    }

    @Override
    public void run() {
        // Reads the task's mismatch at run time, so it reports whatever mismatch the task holds
        // then.
        ChecksumMismatchTask mismatch = task.mismatchTask;
        ApptimizeLog.logDebug(ServiceEventTransport.TAG, processName + ": " + mismatch.name + " " + mismatch.msgChecksum + " != " + mismatch.myChecksum);
    }
}
