/*
 * An immutable pair that CacheManager builds from a file, using the file's last-modified time as
 * the timestamp.
 */
package com.apptimize;

import java.util.Date;

// A stored cache entry: its text and when it was written.
final class CacheEntry {
    private final String content;
    private final Date timestamp;

    CacheEntry(String content, Date timestamp) {
        this.content = content;
        this.timestamp = timestamp;
    }

    String getContent() {
        return content;
    }

    Date getTimestamp() {
        return timestamp;
    }
}
