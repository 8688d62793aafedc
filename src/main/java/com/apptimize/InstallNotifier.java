/*
 * Only writes a local debug log line when hooks are in place; it keeps no state.
 */
package com.apptimize;

class InstallNotifier {
    static final String TAG = InstallNotifier.class.getSimpleName();

    // Called once the method hooks are in place
    static void onInstalled() {
        ApptimizeLog.logLocalDebug(TAG, "method hooks installed");
    }
}
