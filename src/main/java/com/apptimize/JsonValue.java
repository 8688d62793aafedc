package com.apptimize;

// The Java side of a JSON null.
public class JsonValue {
    @Override
    public boolean equals(Object other) {
        return other instanceof JsonValue;
    }

    @Override
    public int hashCode() {
        return 0;
    }
}
