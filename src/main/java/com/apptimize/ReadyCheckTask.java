/*
 * Sets a caller-owned AtomicBoolean to false when hooks are neither enabled nor bound, the SDK
 * state exists but is disabled, or hooks already report ready. It never sets the value to true.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

final class ReadyCheckTask extends BaseRunnable {
    final AtomicBoolean returnValue;

    ReadyCheckTask(AtomicBoolean returnValue) {
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        if (!HookManager.isEnabledOrBound() || Apptimize.sdkState != null && !Apptimize.sdkState.isEnabled() || HookManager.isReady()) {
            returnValue.set(false);
        }
    }
}
