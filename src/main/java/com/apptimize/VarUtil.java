package com.apptimize;

// Reads the registry's view of a dynamic variable: its key, name and default value.
final class VarUtil {
    private VarUtil() {
    }

    static String getKey(ApptimizeVar<?> variable) {
        return variable.getKey();
    }

    static String getName(ApptimizeVar<?> variable) {
        return variable.getName();
    }

    static Object getValue(ApptimizeVar<?> variable) {
        return variable.getDefaultValue();
    }
}
