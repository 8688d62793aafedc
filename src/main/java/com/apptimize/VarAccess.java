package com.apptimize;

// Reads what the core needs of a dynamic variable to look up and check its value.
final class VarAccess {
    private VarAccess() {
    }

    static Object getDefaultValue(ApptimizeVar<?> variable) {
        return variable.getDefaultValue();
    }

    static String getName(ApptimizeVar<?> variable) {
        return variable.getName();
    }

    static String getType(ApptimizeVar<?> variable) {
        return variable.getType();
    }

    static String getAssetType(ApptimizeVar<?> variable) {
        return variable.getAssetType();
    }
}
