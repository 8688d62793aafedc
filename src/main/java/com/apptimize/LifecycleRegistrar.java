package com.apptimize;

public interface LifecycleRegistrar {
    void onEvent(LifecycleReceiver event);
}
