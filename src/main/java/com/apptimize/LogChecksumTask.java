/*
 * Logs a checksum mismatch carried by a ChecksumMismatchTask and raises a CHECKSUM_MISMATCH event
 * for it. The warning text comes from a format string filled with the name, the current process
 * name and both checksums. The same process name goes into the ChecksumCallback that is passed to
 * the transport's dispatcher.
 */
package com.apptimize;

class LogChecksumTask extends BaseRunnable {
    final ChecksumMismatchTask mismatchTask;
    private static final String checksumMessageFormat;
    
    static {
        checksumMessageFormat = decode("");
    }

    // XORs each character with a repeating five-value key.
    private static String decode(final String encoded) {
        // XOR is its own inverse, so applying the same key twice returns the input; the result is
        // interned so equal strings share one pooled instance.
        final char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            char key;
            switch (index % 5) {
                case 0: {
                    key = 's';
                    break;
                }
                case 1: {
                    key = '?';
                    break;
                }
                case 2: {
                    key = '|';
                    break;
                }
                case 3: {
                    key = '\\';
                    break;
                }
                default: {
                    key = '`';
                    break;
                }
            }
            chars[index] = (char)(chars[index] ^ key);
            ++index;
        }
        return new String(chars).intern();
    }
    
    LogChecksumTask(final ChecksumMismatchTask mismatchTask) {
        this.mismatchTask = mismatchTask;
    }
    
    @Override
    public void run() {
        // The process name is looked up once and reused for both the log text and the callback, so
        // both report the same process.
        final String currentProcessName = AppUtils.getCurrentProcessName(this.mismatchTask.transport.context);
        // The checksums are boxed with Long.valueOf because String.format takes Object varargs.
        // The argument order is name, process, message checksum, then local checksum, and the
        // format string's specifiers must follow that order.
        ApptimizeLog.logWarning(ServiceEventTransport.TAG, String.format(LogChecksumTask.checksumMessageFormat, this.mismatchTask.name, currentProcessName, Long.valueOf(this.mismatchTask.msgChecksum), Long.valueOf(this.mismatchTask.myChecksum)));
        this.mismatchTask.transport.dispatcher.dispatch(InternalEventType.CHECKSUM_MISMATCH, new ChecksumCallback(this, currentProcessName));
    }
}
