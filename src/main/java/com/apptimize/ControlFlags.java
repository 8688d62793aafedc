/*
 * Two static switches that stay false and zero until something assigns them.
 */
package com.apptimize;

// Control flags that the code tests and nothing else sets.
final class ControlFlags {
    static boolean flag;
    static int value;
}
