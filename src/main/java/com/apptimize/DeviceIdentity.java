/*
 * Keeps the current ContextInfo in a volatile static, so any thread can read the device id after
 * initialize. It also groups static helpers for null-safe equality, error text, file reading, map
 * filtering and counting.
 */
package com.apptimize;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

// The device's identity once setup has read it, and small helpers the library shares.
final class DeviceIdentity {
    private static volatile ContextInfo info;

    static void initialize(ContextInfo contextInfo) {
        info = contextInfo;
    }

    // The device id, as the session state records it.
    static String get() {
        return getDeviceId();
    }

    static String getDeviceId() {
        // Copies the field to a local so that the null check and the read see the same instance.
        // Before initialize this returns null.
        ContextInfo current = info;
        return current == null ? null : current.getDeviceId();
    }

    // Null-safe equality.
    static boolean isSame(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    // A one-line account of a failure for a report.
    static String describe(Throwable thrown) {
        StringBuilder text = new StringBuilder();
        // Walks the cause chain from the outermost throwable inward. For example, an IOException
        // "closed" caused by an EOFException gives "java.io.IOException: closed <-
        // java.io.EOFException".
        for (Throwable cause = thrown; cause != null; cause = cause.getCause()) {
            if (text.length() > 0) {
                text.append(" <- ");
            }
            text.append(cause.getClass().getName());
            if (cause.getMessage() != null) {
                text.append(": ").append(cause.getMessage());
            }
            // Stops when a throwable names itself as its cause, which would otherwise loop
            // forever.
            if (cause.getCause() == cause) {
                break;
            }
        }
        return text.toString();
    }

    // The file's text, or null when it cannot be read.
    static String readText(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // Decodes the whole file as UTF-8. A missing file also lands in the catch, because
            // FileNotFoundException is an IOException.
            return new String(StreamUtils.readFully(in), "UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            // Closes the stream on every path and ignores a failed close, so the close cannot
            // replace the result.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    // The entries whose values are of the given type.
    static <T> Map<String, T> filterValuesOfType(Map<String, ?> map, Class<T> type) {
        Map<String, T> result = new HashMap<String, T>();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            // Null values are never kept, because isInstance(null) is false.
            if (type.isInstance(entry.getValue())) {
                result.put(entry.getKey(), type.cast(entry.getValue()));
            }
        }
        return result;
    }

    /**
     * Counts the arguments that are not null; for example, countNonNull("a", null, 3) returns 2.
     */
    static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }
}
