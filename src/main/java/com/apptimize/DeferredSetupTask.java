/*
 * This is the second step of configurable setup. It works out verbosity and passes a
 * DeferredSetupAction built from itself to the task dispatcher.
 */
package com.apptimize;

class DeferredSetupTask extends BaseRunnable {
    final ConfigurableSetupTask configurableSetupTask;

    DeferredSetupTask(ConfigurableSetupTask configurableSetupTask) {
        this.configurableSetupTask = configurableSetupTask;
    }

    @Override
    public void run() {
        // The global flag short-circuits the check, so the original task's properties are read
        // only when that flag is false.
        boolean isVerbose = DebugFlags.verbose || ApptimizeCore.isVerbose(configurableSetupTask.configurableProperties);
        TaskDispatcher.dispatch(new DeferredSetupAction(this, isVerbose));
    }
}
