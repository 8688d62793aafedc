/*
 * Applies the user id carried by a SetUserIdDispatchTask to Apptimize.activeCore. First it offers
 * a verbose message to the SDK state; if that state exists and logMessage returns true, the id is
 * not applied. With no active core, it logs an error instead.
 */
package com.apptimize;

class SetUserIdTask extends BaseRunnable {
    private static final String[] messages;
    final SetUserIdDispatchTask dispatchTask;

    static {
        String[] encoded = {"", ""};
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
            // The key cycles by index mod 5. For example, index 6 gives 6 % 5 = 1 and key 35.
            switch (i % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    SetUserIdTask(SetUserIdDispatchTask dispatchTask) {
        this.dispatchTask = dispatchTask;
    }

    @Override
    public void run() {
        // When sdkState is null, the logMessage check is skipped entirely. When logMessage returns
        // false, the update goes ahead.
        if (Apptimize.sdkState == null || !Apptimize.sdkState.logMessage(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, messages[1])) {
            // SetupSequenceTask clears activeCore when a ConfigException occurs, so a user id set
            // after such a failure only produces this error.
            if (Apptimize.activeCore == null) {
                ApptimizeLog.logError(Apptimize.TAG, messages[0]);
            } else {
                Apptimize.activeCore.setUserId(dispatchTask.customerUserId);
            }
        }
    }
}
