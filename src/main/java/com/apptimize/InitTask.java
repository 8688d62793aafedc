/*
 * Holds, immutably, the key, context, configuration objects and helpers that initialization needs.
 * On run it wraps itself in an InitAction and queues that on the task dispatcher, so the action
 * reads these fields and this class does none of the work.
 */
package com.apptimize;

import android.content.Context;

import java.util.Properties;

final class InitTask extends BaseRunnable {
    final String appKey;
    final Context context;
    final Properties configurableProperties;
    final ApptimizeOptions options;
    final ApiClient apiClient;
    final String guid;
    final SdkParametersManager sdkParametersManager;
    final DeveloperModeChecker developerModeChecker;

    /**
     * Stores each argument as given, with no null checks, so the Properties object and helpers
     * stay shared with the caller.
     */
    InitTask(String appKey, Context context,
                             Properties properties, ApptimizeOptions options, ApiClient apiClient,
                             String guid, SdkParametersManager sdkParametersManager, DeveloperModeChecker developerModeChecker) {

        this.appKey = appKey;
        this.context = context;
        this.configurableProperties = properties;
        this.options = options;
        this.apiClient = apiClient;
        this.guid = guid;
        this.sdkParametersManager = sdkParametersManager;
        this.developerModeChecker = developerModeChecker;
    }

    @Override
    public void run() {
        // The action receives this task, which is how it reaches every field above.
        TaskDispatcher.dispatch(new InitAction(this));
    }
}
