/*
 * Writes one local debug log line naming the device's CPU ABI just before the hooking library
 * loads.
 */
package com.apptimize;

class LibraryPreloader {
    static final String TAG = LibraryPreloader.class.getSimpleName();

    // Called before the hooking library is loaded from its file
    static void prepare(Analytics analytics) {
        ApptimizeLog.logLocalDebug(TAG, "loading the hooking library for " + AppUtils.getCpuAbi());
    }
}
