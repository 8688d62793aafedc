/*
 * Each factory builds a typed variable and passes it through VarRegistry.getOrRegister, and the
 * caller keeps whatever instance comes back. value() checks the editor override first and
 * otherwise asks Apptimize.getVariableValue, so the choice between configured value and default is
 * made outside this class.
 */
package com.apptimize;

// A dynamic variable: its value comes from the configuration, its default from the app.
public class ApptimizeVar<T> {
    static final String TYPE_STRING = "string";
    static final String TYPE_INTEGER = "int";
    static final String TYPE_DOUBLE = "double";

    private final String name;
    private final String type;
    private final String assetType;
    private final T defaultValue;
    // A value the editor's preview set for this variable; it wins over the configured one.
    private volatile T override;

    ApptimizeVar(String name, String type, String assetType, T defaultValue) {
        this.name = name;
        this.type = type;
        this.assetType = assetType;
        this.defaultValue = defaultValue;
    }

    public static ApptimizeVar<String> createString(String name, String defaultValue) {
        // All three factories pass null as assetType.
        return VarRegistry.getOrRegister(new ApptimizeVar<String>(name, TYPE_STRING, null, defaultValue));
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return VarRegistry.getOrRegister(new ApptimizeVar<Integer>(name, TYPE_INTEGER, null, defaultValue));
    }

    public static ApptimizeVar<Double> createDouble(String name, Double defaultValue) {
        return VarRegistry.getOrRegister(new ApptimizeVar<Double>(name, TYPE_DOUBLE, null, defaultValue));
    }

    // The value for this device: the configured one once setup has it, the default otherwise.
    public T value() {
        if (override != null) {
            return override;
        }
        return Apptimize.getVariableValue(this);
    }

    void setOverride(T value) {
        this.override = value;
    }

    String getName() {
        return name;
    }

    // The registry's key: variables of one name and different types are different variables.
    String getKey() {
        // For example, createInteger("count", 5) gives the key count:int, while
        // createString("count", "5") gives count:string.
        return name + ":" + type;
    }

    String getType() {
        return type;
    }

    String getAssetType() {
        return assetType;
    }

    T getDefaultValue() {
        return defaultValue;
    }
}
