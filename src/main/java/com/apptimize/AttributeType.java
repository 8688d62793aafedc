/*
 * Declaration order matters: AttributeStore merges types in this order, so later types win on
 * shared keys.
 */
package com.apptimize;

// Groups of targeting attributes.
public enum AttributeType {
    DEFAULT,
    USER,
    DEVICE,
    CONFIG,
    VARIANT_COUNT,
    USER_PROFILE,
    USER_DERIVED,
    USER_HISTORY,
    USER_SESSION
}
