/*
 * Runs setup from a deferred task's Properties. It validates them, reads the key and log level,
 * then calls Apptimize.setup, logging configuration errors instead of throwing them.
 */
package com.apptimize;

import android.content.Context;

import java.util.Properties;

// Setup from a Properties set: checks it, reads the app key and log level from it, then sets up.
final class DeferredSetupAction extends BaseRunnable {
    private static final String TAG = DeferredSetupAction.class.getSimpleName();
    final DeferredSetupTask task;
    final boolean verbose;

    DeferredSetupAction(DeferredSetupTask task, boolean verbose) {
        this.task = task;
        this.verbose = verbose;
    }

    @Override
    public void run() {
        Properties properties = task.configurableSetupTask.configurableProperties;
        Context context = task.configurableSetupTask.context;
        try {
            ApptimizeCore.validateProperties(properties);
            String appKey = ApptimizeCore.getApiKey(properties);
            ApptimizeOptions options = new ApptimizeOptions();
            String level = ApptimizeCore.getLogLevel(properties);
            // The verbose flag wins over any level named in the properties.
            if (verbose) {
                options.setLogLevel(ApptimizeOptions.LogLevel.VERBOSE);
            } else if (level != null) {
                // valueOf needs the exact enum name. An unknown name, such as a misspelt level,
                // throws IllegalArgumentException; the catch below logs it, and setup is then
                // skipped.
                options.setLogLevel(ApptimizeOptions.LogLevel.valueOf(level));
            }
            Apptimize.setup(context, appKey, options, properties);
        } catch (Exception e) {
            // Only configuration errors and bad arguments are logged here; any other exception is
            // thrown again to the caller.
            if (!(e instanceof ConfigException) && !(e instanceof IllegalArgumentException)) {
                throw (RuntimeException) e;
            }
            ApptimizeLog.logForcedErrorWithThrowable(TAG, e.getMessage(), e);
        }
    }
}
