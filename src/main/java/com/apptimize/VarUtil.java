/*
 * Static pass-throughs to an ApptimizeVar's own getters, giving callers one place to read them.
 */
package com.apptimize;

// Reads what the registry and the core need of a dynamic variable: its key, name, default value and types.
final class VarUtil {
    private VarUtil() {
    }

    static String getKey(ApptimizeVar<?> variable) {
        return variable.getKey();
    }

    static String getName(ApptimizeVar<?> variable) {
        return variable.getName();
    }

    /**
     * Despite its name, this reads getDefaultValue.
     */
    static Object getValue(ApptimizeVar<?> variable) {
        return variable.getDefaultValue();
    }

    static String getType(ApptimizeVar<?> variable) {
        return variable.getType();
    }

    static String getAssetType(ApptimizeVar<?> variable) {
        return variable.getAssetType();
    }
}
