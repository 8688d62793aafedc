/*
 * Handles a JSON reply for the developer mode check. When one field of the reply equals an
 * expected value, it marks the owner's root as connected and logs a debug message. Any other
 * reply, or a matching one while DebugMode is enabled, is logged as a warning with the full JSON.
 * The start, complete and error callbacks each only log a fixed message.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

class JsonResponseHandler implements ResponseHandler<JSONObject> {

    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    final ResponseOwner owner;

    JsonResponseHandler(ResponseOwner owner) {
        this.owner = owner;
    }

    // Reverses the XOR masking of the stored string literals
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 101;
                    break;
                case 1:
                    mask = 40;
                    break;
                case 2:
                    mask = 87;
                    break;
                case 3:
                    mask = 48;
                    break;
                default:
                    mask = 77;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public void handleResponse(JSONObject result, HttpURLConnection conn) {
        // optString returns a default string instead of throwing when the field is absent, and the
        // constant's equals is called, so a missing field counts as no match rather than failing.
        if (STRINGS[3].equals(result.optString(STRINGS[1]))) {
            owner.middle.root.connected.set(true);
            ApptimizeLog.logDebug(
                    DeveloperModeChecker.TAG,
                    STRINGS[2]
            );
            // Without debug mode, a matching reply stops here; with debug mode, it falls through
            // and is also logged as a warning.
            if (!DebugMode.enabled) {
                return;
            }
        }
        ApptimizeLog.logWarning(
                DeveloperModeChecker.TAG,
                STRINGS[4] + result.toString()
        );
    }

    @Override
    public void onStart() {
        ApptimizeLog.logForcedError(
                DeveloperModeChecker.TAG,
                STRINGS[0]
        );
    }

    @Override
    public void onComplete() {
        ApptimizeLog.logForcedError(
                DeveloperModeChecker.TAG,
                STRINGS[5]
        );
    }

    @Override
    public void onError() {
        ApptimizeLog.logForcedDebug(
                DeveloperModeChecker.TAG,
                STRINGS[6]
        );
    }
}
