/*
 * Sends an acknowledgement of the experiment manager's active experiments. It logs the debug
 * message behind a prefix, builds one record per active id, and then hands the active ids and the
 * records to the manager's event queue. The prefix is computed once, when the class loads, by
 * decode.
 */
package com.apptimize;

import java.util.LinkedList;
import java.util.List;

class AcknowledgeExperimentsTask extends BaseRunnable {
    final ExperimentManager manager;
    final String debugMessage;
    private static final String logPrefix;
    
    static {
        logPrefix = decode("");
    }

    // XORs each character with a repeating five-value key.
    private static String decode(final String encoded) {
        // Works on a copy of the characters, so the argument string is left unchanged.
        final char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            char key;
            // The key repeats every five characters: index 7 uses 7 % 5 = 2, the third key, and
            // index 10 starts the cycle again at the first.
            switch (index % 5) {
                case 0: {
                    key = '\f';
                    break;
                }
                case 1: {
                    key = '_';
                    break;
                }
                case 2: {
                    key = 'K';
                    break;
                }
                case 3: {
                    key = '\u0013';
                    break;
                }
                default: {
                    key = 'x';
                    break;
                }
            }
            chars[index] = (char)(chars[index] ^ key);
            ++index;
        }
        // intern() returns the one shared instance for equal strings.
        return new String(chars).intern();
    }
    
    AcknowledgeExperimentsTask(final ExperimentManager manager, final String debugMessage) {
        this.manager = manager;
        this.debugMessage = debugMessage;
    }
    
    @Override
    public void run() {
        // The flag is read once, before the loop; when it is set at that moment, the loop stops
        // after the first record.
        final boolean shouldStop = QueuedEvent.shouldStop;
        ApptimizeLog.logDebug(ExperimentManager.TAG, AcknowledgeExperimentsTask.logPrefix + this.debugMessage);
        final List records = new LinkedList();
        for (final long id : this.manager.getActiveIds()) {
            records.add(this.manager.buildExperimentRecord(id));
            if (shouldStop) {
                break;
            }
        }
        // The ids are read from the manager again here rather than reused from the loop.
        this.manager.eventQueue.sendAcknowledged(this.manager.getActiveIds(), records);
    }
}
