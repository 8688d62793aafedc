/*
 * Drops hooked activity events unless the activity's class came from the given class loader, then
 * logs the callback name with the activity's class name.
 */
package com.apptimize;

// Handles activity events from the method hooks, for classes of the app's class loader only.
final class ActivityEventHandler {
    private static final String TAG = ActivityEventHandler.class.getSimpleName();
    private final ClassLoader classLoader;

    ActivityEventHandler(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    void handle(ActivityEvent event) {
        // The loader is compared by identity, so classes from any other loader, parent loaders
        // included, are ignored, as is a null activity.
        if (event.activity == null || event.activity.getClass().getClassLoader() != classLoader) {
            return;
        }
        ApptimizeLog.logLocalDebug(TAG, event.callback + " " + event.activity.getClass().getName());
    }
}
