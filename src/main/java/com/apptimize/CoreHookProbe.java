/*
 * Holds a static identity method that serves as a hook target.
 */
package com.apptimize;

/**
 * Method that HookManager hooks and calls to see that hooked calls come back.
 */
class CoreHookProbe {
    /**
     * Returns its argument unchanged, so a caller can compare the result with what it passed in.
     */
    static String probe(String value) {
        return value;
    }
}
