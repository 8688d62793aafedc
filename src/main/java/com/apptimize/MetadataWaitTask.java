/*
 * Blocks the calling thread until metadata arrives, bounded by a timeout, whenever the platform
 * lifecycle asks for that wait. Afterwards it logs whether the metadata is still pending. It uses
 * the shared Apptimize.metadataLatch, which is counted down elsewhere. Finally it traces the time
 * since waitForMetadataStart.
 */
package com.apptimize;

import java.util.concurrent.TimeUnit;

class MetadataWaitTask extends BaseRunnable {
    final ApptimizeSession session;
    /**
     * Clock reading supplied by the creator, so the traced delta also covers any time spent before
     * run started.
     */
    final long waitForMetadataStart;
    /**
     * run indexes these directly, using indexes 0 through 9, which match the ten entries built at
     * class load.
     */
    private static final String[] messages;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", ""};
        messages = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            messages[i] = decode(encoded[i]);
        }
    }

    // Reverses the XOR encoding of the message strings
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles by index mod 5. For example, index 8 gives 8 % 5 = 3 and key 86.
            switch (i % 5) {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 14;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 22;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    MetadataWaitTask(ApptimizeSession session, long waitForMetadataStart) {
        this.session = session;
        this.waitForMetadataStart = waitForMetadataStart;
    }

    @Override
    public void run() {
        if (Apptimize.platform.getLifecycle().shouldWaitForMetadata()) {
            try {
                Long timeout = session.options.getUpdateMetaDataTimeout();
                // A null timeout means no wait at all. Execution still reaches the pending check
                // below, so an unreleased latch is reported as an error.
                if (timeout == null) {
                    ApptimizeLog.logVerbose(Apptimize.TAG, messages[9]);
                } else {
                    // Only values in 1 to 5000 ms are kept. For example, 0 or 7000 logs a warning
                    // and waits 5000, while 3000 waits 3000.
                    if (!(timeout > 0 && timeout <= 5000L)) {
                        ApptimizeLog.logWarning(Apptimize.TAG, messages[5] + timeout + messages[4] + 5000L);
                        timeout = 5000L;
                    }
                    ApptimizeLog.logVerbose(Apptimize.TAG, messages[6] + timeout + messages[0] + Apptimize.platform.getClock().now());
                    // The await ends when the latch reaches zero or the timeout passes. Its
                    // boolean result is ignored, so the count is checked again below.
                    Apptimize.metadataLatch.await(timeout, TimeUnit.MILLISECONDS);
                    ApptimizeLog.logVerbose(Apptimize.TAG, messages[2] + Apptimize.platform.getClock().now());
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the caught exception cleared, so later code on
                // this thread still sees the interruption.
                Thread.currentThread().interrupt();
                ApptimizeLog.logDebugWithThrowable(Apptimize.TAG, messages[7], e);
            }
            // A count above zero means the metadata did not arrive during the wait. The session's
            // reason message is logged as an error.
            if (Apptimize.metadataLatch.getCount() > 0) {
                ApptimizeLog.logError(Apptimize.TAG, session.reason.getMessage());
            }
        } else {
            // When no wait is wanted, this only logs info, and only if a timeout was configured
            // and the metadata is still pending.
            if ((session.options.getUpdateMetaDataTimeout() != null) && Apptimize.metadataLatch.getCount() > 0) {
                ApptimizeLog.logInfo(Apptimize.TAG, messages[1]);
            }
        }
        long deltaTime = Apptimize.platform.getClock().now() - waitForMetadataStart;
        TraceLog.trace(messages[3] + deltaTime + messages[8]);
    }
}
