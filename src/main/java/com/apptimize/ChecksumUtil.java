/*
 * serialize turns a set into sorted text, and update feeds those bytes to any Checksum. Two
 * processes holding equal sets therefore get equal checksums whatever their sets' iteration order.
 */
package com.apptimize;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.Checksum;

/** Order-independent checksums of key sets, so processes can compare their states. */
final class ChecksumUtil {
    private ChecksumUtil() {
    }

    static void update(Checksum checksum, byte[] bytes) {
        checksum.update(bytes, 0, bytes.length);
    }

    /** The set's elements, sorted, one a line. */
    static byte[] serialize(Set<?> keys) {
        StringBuilder text = new StringBuilder();
        // For example, {"b", "a"} serializes to "a\nb\n" in UTF-8.
        for (String key : sorted(keys)) {
            text.append(key).append('\n');
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Set<String> sorted(Set<?> keys) {
        Set<String> sorted = new TreeSet<>();
        for (Object key : keys) {
            // Keys are compared as text, so a key and its string form, such as 1 and "1", merge
            // into one line. A null key becomes "null".
            sorted.add(String.valueOf(key));
        }
        return sorted;
    }
}
