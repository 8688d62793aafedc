/*
 * Loads or creates a persistent random device id and wraps it in an immutable holder.
 */
package com.apptimize;

import android.content.Context;

import java.util.UUID;

// What the library knows of the device and app it runs in; the device id is kept in its preferences.
final class ContextInfo {
    private static final String DEVICE_ID_KEY = ContextInfo.class.getName() + ".deviceId";

    final String deviceId;

    private ContextInfo(String deviceId) {
        this.deviceId = deviceId;
    }

    static ContextInfo from(Context context) {
        // Falls back to the given context when it has no application context, so the preference
        // store always gets one.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        PreferenceStore store = PreferenceStore.getInstance();
        String deviceId = store.getString(appContext, DEVICE_ID_KEY, null);
        // Only the first run stores a new UUID. Later runs read the same id back, so it stays
        // stable across launches.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            store.putString(appContext, DEVICE_ID_KEY, deviceId);
        }
        return new ContextInfo(deviceId);
    }

    String getDeviceId() {
        return deviceId;
    }

}
