/*
 * The private constructor keeps the class to its static fields.
 */
package com.apptimize;

// Control flags the code tests but never sets.
final class RuntimeFlags {
    static boolean flag;
    static boolean toggled;

    private RuntimeFlags() {
    }
}
