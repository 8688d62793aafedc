/*
 * An immutable pair of strings, set once in the constructor and read through its fields.
 */
package com.apptimize;

// The device description and library version sent with requests.
final class DeviceSettings {
    final String description;
    final String sdkVersion;

    DeviceSettings(String description, String sdkVersion) {
        this.description = description;
        this.sdkVersion = sdkVersion;
    }
}
