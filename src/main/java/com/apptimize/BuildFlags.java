/*
 * Holds one static flag, which stays false unless assigned.
 */
package com.apptimize;

// Build-time switch the request code tests; never set.
final class BuildFlags {
    static boolean enabled;
}
