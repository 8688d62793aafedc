/*
 * Calls HookManager.recoverState each time it runs; it carries no state.
 */
package com.apptimize;

/**
 * Posted when an event goes to the native side: checks the hooking state afterwards.
 */
class NativeEventTask extends BaseRunnable {
    @Override
    public void run() {
        HookManager.recoverState();
    }
}
