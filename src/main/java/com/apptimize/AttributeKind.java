/*
 * Maps each AttributeType to a kind: DEVICE, CONFIG and VARIANT_COUNT give DEVICE, and every other
 * type, DEFAULT included, gives USER.
 */
package com.apptimize;

// The two kinds of targeting attributes: set for the user, or computed for the device and app.
public enum AttributeKind {
    USER,
    DEVICE;

    static AttributeKind of(AttributeType type) {
        switch (type) {
            case DEVICE:
            case CONFIG:
            case VARIANT_COUNT:
                return DEVICE;
            default:
                return USER;
        }
    }
}
