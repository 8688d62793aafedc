/*
 * The tag is the simple class name, LogTags, fixed when the class loads.
 */
package com.apptimize;

// Log tag shared by classes that have none of their own.
final class LogTags {
    static final String TAG = LogTags.class.getSimpleName();
}
