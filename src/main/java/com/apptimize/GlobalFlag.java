/*
 * Process-wide static boolean, false until set. The private constructor blocks instances.
 */
package com.apptimize;

final class GlobalFlag {
    static boolean value;

    private GlobalFlag() {
    }
}
