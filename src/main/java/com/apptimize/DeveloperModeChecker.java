/*
 * Holds a developer-mode flag that is fixed when the checker is built; nothing here changes it
 * later.
 */
package com.apptimize;

// Whether this run is a developer's (a debuggable build).
final class DeveloperModeChecker {
    static final String TAG = DeveloperModeChecker.class.getSimpleName();
    private final boolean developerMode;

    DeveloperModeChecker(boolean developerMode) {
        this.developerMode = developerMode;
    }

    boolean isDeveloperMode() {
        return developerMode;
    }
}
