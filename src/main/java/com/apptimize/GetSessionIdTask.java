/*
 * Reads the current session id into an AtomicReference that the caller holds. Messages come from a
 * table built once when the class loads.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class GetSessionIdTask extends BaseRunnable {
    private static final String[] messages;
    final AtomicReference returnValue;
    final VarRegistry store;

    static {
        // Each entry is decoded once in the static block, so the table is ready before any run.
        String[] encoded = {"", ""};
        messages = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            messages[i] = decode(encoded[i]);
        }
    }

    // Reverses the XOR encoding of the message strings
    private static String decode(String s) {
        // XORs each character with one of five fixed keys chosen by its index modulo 5, so index 7
        // uses the third key, then interns the result.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 77;
                    break;
                default:
                    key = 51;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    GetSessionIdTask(VarRegistry store, AtomicReference returnValue) {
        this.store = store;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        // The session id is fetched only when there is no SDK state or logMessage returns false.
        // With no active core, the second message is logged as an error and nothing is set. When
        // logMessage returns true, an empty string is set instead.
        if (Apptimize.sdkState == null || !Apptimize.sdkState.logMessage(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, messages[0])) {
            if (Apptimize.activeCore == null) {
                ApptimizeLog.logError(Apptimize.TAG, messages[1]);
            } else {
                returnValue.set(Apptimize.activeCore.getSessionId());
            }
            return;
        }
        returnValue.set("");
    }
}
