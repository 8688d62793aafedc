/*
 * One static boolean, false by default, with no setter here.
 */
package com.apptimize;

// Debug switch the response handlers test; never set.
final class DebugMode {
    static boolean enabled;
}
