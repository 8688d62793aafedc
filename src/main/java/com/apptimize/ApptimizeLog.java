/*
 * Routes the SDK's log calls through two private dispatchers. They decide whether each message is
 * dropped, passed to LogReporter, and written to Android's logcat. The public methods only fix a
 * level and two flags: force, which lets a message through when debugging is off, and localOnly,
 * which skips LogReporter. Both dispatchers read DebugFlags.debugEnabled and the shared logLevel.
 * They report before applying the level threshold, so a message can be reported yet not appear in
 * logcat. Throwable variants also shorten stack traces when HookManager has active calls.
 */
package com.apptimize;

import android.util.Log;

public class ApptimizeLog {

    public static int debugCount = 0;

    /**
     * Built once at class load; dispatch uses entries 0 to 5 (index 3 as the forced tag, the rest
     * as level prefixes) and dispatchWithThrowable uses 6 to 11 (index 6 as its forced tag), so
     * reordering entries changes which text each level gets.
     */
    private static final String[] messages = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Logcat threshold used only when debugging is off, compared by enum ordinal; it is a plain
     * static shared by all threads with no synchronization.
     */
    private static ApptimizeOptions.LogLevel logLevel = ApptimizeOptions.LogLevel.VERBOSE;

    // Stored strings are XOR-ed with a repeating five-value key
    private static String decode(String value) {
        // The key cycles with position mod 5, so for example position 7 falls in case 2 and is
        // XOR-ed with 104; interning returns the pooled String instance for the result.
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 120;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public static void setLogLevel(ApptimizeOptions.LogLevel level) {
        // Affects only later logcat filtering in both dispatchers; LogReporter calls happen before
        // the threshold check and ignore this value.
        ApptimizeLog.logLevel = level;
    }

    /**
     * Rebuilds the chain recursively as plain Throwable objects that keep each original message
     * and at most its first stack frame. The cause is trimmed first, so the copy has the same
     * depth as the original. The original exception types are not kept, and a null cause ends the
     * recursion.
     */
    private static Throwable trimStackTrace(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        Throwable trimmedThrowable = new Throwable(throwable.getMessage(), trimStackTrace(throwable.getCause()));
        // An empty trace stays empty here, because indexing element 0 of it would throw.
        if (throwable.getStackTrace().length == 0)
        {
            trimmedThrowable.setStackTrace(new StackTraceElement[0]);
        } else {
            trimmedThrowable.setStackTrace(new StackTraceElement[] { throwable.getStackTrace()[0] });
        }
        return trimmedThrowable;
    }

    public static String getStackTrace(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }

    public static void logDebug(String tag, String message) {
        dispatch(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message);
    }

    public static void logDebugWithThrowable(String tag, String message, Throwable throwable) {
        dispatchWithThrowable(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message, throwable);
    }

    public static void logError(String tag, String message) {
        dispatch(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message);
    }

    public static void logErrorWithThrowable(String tag, String message, Throwable throwable) {
        dispatchWithThrowable(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message, throwable);
    }

    public static void logInfo(String tag, String message) {
        dispatch(ApptimizeOptions.LogLevel.INFO, false, false, tag, message);
    }

    public static void logInfoWithThrowable(String tag, String message, Throwable throwable) {
        dispatchWithThrowable(ApptimizeOptions.LogLevel.INFO, false, false, tag, message, throwable);
    }

    public static void logVerbose(String tag, String message) {
        dispatch(ApptimizeOptions.LogLevel.VERBOSE, false, false, tag, message);
    }

    public static void logWarning(String tag, String message) {
        dispatch(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message);
    }

    public static void logWarningWithThrowable(String tag, String message, Throwable throwable) {
        dispatchWithThrowable(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message, throwable);
    }

    /**
     * Forced variants pass force=true, so with debugging off they still log, but under the fixed
     * tag from messages rather than the caller's tag.
     */
    public static void logForcedDebug(String tag, String message) {
        dispatch(ApptimizeOptions.LogLevel.DEBUG, true, false, tag, message);
    }

    public static void logForcedError(String tag, String message) {
        dispatch(ApptimizeOptions.LogLevel.ERROR, true, false, tag, message);
    }

    public static void logForcedErrorWithThrowable(String tag, String message, Throwable throwable) {
        dispatchWithThrowable(ApptimizeOptions.LogLevel.ERROR, true, false, tag, message, throwable);
    }

    public static void logForcedInfo(String tag, String message) {
        dispatch(ApptimizeOptions.LogLevel.INFO, true, false, tag, message);
    }

    public static void logForcedInfoWithThrowable(String tag, String message, Throwable throwable) {
        dispatchWithThrowable(ApptimizeOptions.LogLevel.INFO, true, false, tag, message, throwable);
    }

    public static void logForcedVerbose(String tag, String message) {
        dispatch(ApptimizeOptions.LogLevel.VERBOSE, true, false, tag, message);
    }

    public static void logForcedWarning(String tag, String message) {
        dispatch(ApptimizeOptions.LogLevel.WARNING, true, false, tag, message);
    }

    public static void logForcedWarningWithThrowable(String tag, String message, Throwable throwable) {
        dispatchWithThrowable(ApptimizeOptions.LogLevel.WARNING, true, false, tag, message, throwable);
    }

    /**
     * Local variants pass localOnly=true, so nothing goes to LogReporter; they reach logcat only
     * after the same debug and threshold checks.
     */
    public static void logLocalDebug(String tag, String message) {
        dispatch(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, message);
    }

    public static void logLocalDebugWithThrowable(String tag, String message, Throwable throwable) {
        dispatchWithThrowable(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, message, throwable);
    }

    public static void logLocalError(String tag, String message) {
        dispatch(ApptimizeOptions.LogLevel.ERROR, false, true, tag, message);
    }

    public static void logLocalErrorWithThrowable(String tag, String message, Throwable throwable) {
        dispatchWithThrowable(ApptimizeOptions.LogLevel.ERROR, false, true, tag, message, throwable);
    }

    public static void logLocalInfo(String tag, String message) {
        dispatch(ApptimizeOptions.LogLevel.INFO, false, true, tag, message);
    }

    public static void logLocalInfoWithThrowable(String tag, String message, Throwable throwable) {
        dispatchWithThrowable(ApptimizeOptions.LogLevel.INFO, false, true, tag, message, throwable);
    }

    public static void logLocalWarning(String tag, String message) {
        dispatch(ApptimizeOptions.LogLevel.WARNING, false, true, tag, message);
    }

    public static void logLocalWarningWithThrowable(String tag, String message, Throwable throwable) {
        dispatchWithThrowable(ApptimizeOptions.LogLevel.WARNING, false, true, tag, message, throwable);
    }

    /**
     * These combine both flags: they are logged even with debugging off, under the fixed tag, and
     * are never reported.
     */
    public static void logForcedLocalDebug(String tag, String message) {
        dispatch(ApptimizeOptions.LogLevel.DEBUG, true, true, tag, message);
    }

    public static void logForcedLocalError(String tag, String message) {
        dispatch(ApptimizeOptions.LogLevel.ERROR, true, true, tag, message);
    }

    public static void logForcedLocalErrorWithThrowable(String tag, String message, Throwable throwable) {
        dispatchWithThrowable(ApptimizeOptions.LogLevel.ERROR, true, true, tag, message, throwable);
    }

    public static void logForcedLocalInfo(String tag, String message) {
        dispatch(ApptimizeOptions.LogLevel.INFO, true, true, tag, message);
    }

    public static void logForcedLocalVerbose(String tag, String message) {
        dispatch(ApptimizeOptions.LogLevel.VERBOSE, true, true, tag, message);
    }

    public static void logForcedLocalWarning(String tag, String message) {
        dispatch(ApptimizeOptions.LogLevel.WARNING, true, true, tag, message);
    }

    public static void logForcedLocalWarningWithThrowable(String tag, String message, Throwable throwable) {
        dispatchWithThrowable(ApptimizeOptions.LogLevel.WARNING, true, true, tag, message, throwable);
    }

    private static void dispatch(ApptimizeOptions.LogLevel level, boolean force, boolean localOnly, String tag, String message) {
        // With debugging on the caller's tag is kept; with it off, an unforced message returns
        // here before any reporting, and a forced one is relabelled with messages[3].
        if (DebugFlags.debugEnabled) {
            // Keep tag
        } else if (!force) {
            return;
        } else {
            tag = messages[3];
        }

        // Reporting comes before the threshold check, so a forced DEBUG message while logLevel
        // ranks above DEBUG is still reported but not written to logcat.
        if (!localOnly) {
            LogReporter.report(level.getTag(), tag, message, null);
        }

        // Debug mode bypasses the threshold; otherwise a level whose ordinal is lower than
        // logLevel's is skipped.
        if (!DebugFlags.debugEnabled && logLevel.ordinal() > level.ordinal()) {
            return;
        }

        // Each of the five levels maps to its matching Log method with its own prefix from
        // messages; the switch has no default, so only these levels produce output.
        switch (level) {
            case ERROR:
                Log.e(tag, messages[4] + message);
                break;

            case WARNING:
                Log.w(tag, messages[5] + message);
                break;

            case INFO:
                Log.i(tag, messages[0] + message);
                break;

            case DEBUG:
                Log.d(tag, messages[1] + message);
                break;

            case VERBOSE:
                Log.v(tag, messages[2] + message);
                break;
        }
    }

    private static void dispatchWithThrowable(ApptimizeOptions.LogLevel level, boolean force, boolean localOnly, String tag, String message, Throwable throwable) {
        // Follows the same sequence as dispatch, but forced calls take the tag messages[6], and
        // the throwable travels to both LogReporter and logcat.
        if (DebugFlags.debugEnabled) {
            // Keep tag
        } else if (!force) {
            return;
        } else {
            tag = messages[6];
        }

        // The chain is trimmed only when hooks have active calls and debugging is off; both the
        // report and logcat then receive the one-frame copies, while debug mode keeps full traces.
        if (HookManager.hasActiveCalls() && !DebugFlags.debugEnabled) {
            // Keep only the top frame of each throwable in the chain
            throwable = trimStackTrace(throwable);
        }

        if (!localOnly) {
            LogReporter.report(level.getTag(), tag, message, throwable);
        }

        if (!DebugFlags.debugEnabled && logLevel.ordinal() > level.ordinal()) {
            return;
        }

        switch (level) {
            case ERROR:
                Log.e(tag, messages[11] + message, throwable);
                break;

            case WARNING:
                Log.w(tag, messages[8] + message, throwable);
                break;

            case INFO:
                Log.i(tag, messages[9] + message, throwable);
                break;

            case DEBUG:
                Log.d(tag, messages[10] + message, throwable);
                break;

            case VERBOSE:
                Log.v(tag, messages[7] + message, throwable);
                break;
        }
    }
}
