/*
 * Chooses a sampling state on each initialize call and keeps it in static fields that the query
 * methods read. initialize first sets DISABLED and loads a persisted state from a file. If the
 * instance id parses as a UUID, it then picks the state from the source's forced and enabled
 * flags, the stored state and rollout checks on the UUID. Queries made before initialize see
 * UNKNOWN.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public class SamplingManager {
    private static final String TAG;
    private static SamplingState currentState;
    private static SamplingState storedState;
    private static final String[] STRINGS;

    static {
        STRINGS = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode("")
        };
        TAG = SamplingManager.class.getSimpleName();
        currentState = SamplingState.UNKNOWN;
        storedState = SamplingState.UNKNOWN;
    }

    /**
     * XORs each character with a repeating five-value key; at least one character is decoded.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 68;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    /**
     * Determines the sampling state from the stored state, the sampling source and the instance id.
     * @param context App context
     * @param instanceIdText Instance id in UUID form
     * @param initSource Sampling source
     */
    public static void initialize(Context context, String instanceIdText, SamplingSource initSource) {
        UUID instanceId;
        // Set before loading and parsing, so an id that fails to parse leaves the state DISABLED
        // rather than UNKNOWN.
        currentState = SamplingState.DISABLED;
        loadStoredState(context);

        try {
            instanceId = UUID.fromString(instanceIdText);
        } catch (Exception e) {
            // The stored state is already loaded here, but currentState stays DISABLED and nothing
            // is logged.
            return;
        }

        // A forced source skips rollout checks: a stored state wins, otherwise enabled gives
        // ACTIVE and not enabled gives DISABLED.
        if (initSource.isForced()) {
            if (storedState != SamplingState.UNKNOWN) {
                currentState = storedState;
            } else if (initSource.isEnabled()) {
                currentState = SamplingState.ACTIVE;
            } else {
                currentState = SamplingState.DISABLED;
            }
        } else if (storedState != SamplingState.UNKNOWN) {
            currentState = storedState;
        } else if (initSource.isEnabled()) {
            // The tiers nest. Example: an id scoring 0.3 becomes ACTIVE if ACTIVE's fraction is
            // 0.5, and becomes ENABLED only if ENABLED's fraction is above 0.3.
            currentState = SamplingState.PENDING;
            if (isInRollout(instanceId, SamplingState.ACTIVE)) {
                currentState = SamplingState.ACTIVE;
                if (isInRollout(instanceId, SamplingState.ENABLED)) {
                    currentState = SamplingState.ENABLED;
                }
            }
        } else if (isInRollout(instanceId, SamplingState.OPTED_OUT)) {
            currentState = SamplingState.OPTED_OUT;
        } else if (isInRollout(instanceId, SamplingState.ENABLED)) {
            currentState = SamplingState.ENABLED;
        }

        ApptimizeLog.logLocalDebug(TAG, STRINGS[4] + currentState.getValue());
    }

    public static int getStateValue() {
        return currentState.getValue();
    }

    public static boolean isActive() {
        // ENABLED also counts as active, since in the enabled path it is reached only from ACTIVE.
        return currentState == SamplingState.ACTIVE || currentState == SamplingState.ENABLED;
    }

    public static boolean isOptedOut() {
        return currentState == SamplingState.OPTED_OUT;
    }

    public static boolean isEnabled() {
        return currentState == SamplingState.ENABLED;
    }

    private static boolean isInRollout(UUID instanceId, SamplingState state) {
        if (storedState == state) {
            return true;
        }
        // Keeps the low 28 bits, and dividing by the mask maps them into [0, 1]. For example,
        // 0x8000000 gives about 0.5. Because the test is strict, an id with all 28 bits set never
        // passes a fraction of 1.
        long mask = 268435455;
        return ((instanceId.getLeastSignificantBits() & mask) / (double) mask) <
                state.getFraction();
    }

    private static void loadStoredState(Context context) {
        // Reset first, so a missing file, unparseable text or an unmatched number all leave
        // UNKNOWN.
        storedState = SamplingState.UNKNOWN;
        long storedStateValue = storedState.getValue();
        String storedStateStr = DeviceIdentity.readText(new File(STRINGS[2], STRINGS[1]));
        if (storedStateStr != null) {
            try {
                storedStateValue = Long.parseLong(storedStateStr);
            } catch (Exception e) {
                ApptimizeLog.logLocalDebugWithThrowable(TAG,
                        STRINGS[0] + storedStateStr, e);
            }
        }
        // Takes the first state whose value equals the parsed number; with no match, storedState
        // stays UNKNOWN.
        for (SamplingState state : SamplingState.values()) {
            if (state.getValue() == storedStateValue) {
                storedState = state;
                break;
            }
        }
        // Logs whenever the file had text, even when that text matched no state.
        if (storedStateStr != null) {
            ApptimizeLog.logLocalDebug(TAG, STRINGS[3] + storedState.getValue());
        }
    }
}
