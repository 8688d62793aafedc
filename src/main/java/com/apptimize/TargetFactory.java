/*
 * Wraps an ActivityParamMap built from its arguments in a ValueMap.
 */
package com.apptimize;

// Makes the key of a binder's root target: its class under the given key, with the parent
// activity class and the adapter position when known.
final class TargetFactory {
    private TargetFactory() {
    }

    static ValueMap create(String key, Class<?> cls, Class<?> parentActivity) {
        // The three-argument form passes a null position, for when no adapter position is known.
        return create(key, cls, parentActivity, null);
    }

    static ValueMap create(String key, Class<?> cls, Class<?> parentActivity, Integer position) {
        return new ValueMap(new ActivityParamMap(key, cls, parentActivity, position));
    }
}
