/*
 * Accepts the LifecycleReceiver instances that are to get app lifecycle callbacks.
 */
package com.apptimize;

public interface LifecycleRegistrar {
    void addReceiver(LifecycleReceiver receiver);
}
