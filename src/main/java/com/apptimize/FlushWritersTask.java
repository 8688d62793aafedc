package com.apptimize;

class FlushWritersTask extends BaseRunnable {
    final TraceLog holder;
    private static final String[] flushErrorMessages;

    static {
        flushErrorMessages = new String[] { decode(""), decode("") };
    }

    // XORs each character with a repeating five-value key.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            char key;
            switch (index % 5) {
                case 0: {
                    key = 'J';
                    break;
                }
                case 1: {
                    key = 'R';
                    break;
                }
                case 2: {
                    key = '-';
                    break;
                }
                case 3: {
                    key = '\u000f';
                    break;
                }
                default: {
                    key = '\u001c';
                    break;
                }
            }
            chars[index] = (char)(chars[index] ^ key);
            ++index;
        }
        return new String(chars).intern();
    }
    
    FlushWritersTask(final TraceLog holder) {
        this.holder = holder;
    }
    
    @Override
    public void run() {
        if (holder.primaryWriter != null) {
            synchronized (holder.primaryWriter) {
                try {
                    holder.primaryWriter.flush();
                }
                catch (Exception ex) {
                    ApptimizeLog.logForcedErrorWithThrowable(TraceLog.TAG, FlushWritersTask.flushErrorMessages[1], ex);
                }
            }
        }
        if (holder.secondaryWriter != null) {
            synchronized (holder.secondaryWriter) {
                try {
                    holder.secondaryWriter.flush();
                }
                catch (Exception ex) {
                    ApptimizeLog.logForcedErrorWithThrowable(TraceLog.TAG, FlushWritersTask.flushErrorMessages[0], ex);
                }
            }
        }
        holder.flushPending = false;
    }
}
