/*
 * Plain static booleans, all false unless assigned; the class holds no logic of its own.
 */
package com.apptimize;

// Developer switches of the library; all off in a release build.
final class DebugFlags {
    static boolean debugEnabled;
    static boolean verbose;
    static boolean checkThreads;
    static boolean useExternalStorage;
    static boolean disableNativeHooks;
    static boolean nativeEventsEnabled;
    static boolean traceMethodCalls;
}
