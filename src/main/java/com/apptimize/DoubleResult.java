/*
 * A ValueResult for decimal variables; it only adds its type name, and the base class holds the
 * rest.
 */
package com.apptimize;

// A decimal value of a variable.
class DoubleResult extends ValueResult {

    DoubleResult(String key, Double value, boolean defaultValue, Visibility visibility, Scope scope) {
        super(key, value, defaultValue, visibility, scope);
    }

    @Override
    String getType() {
        return ApptimizeVar.TYPE_DOUBLE;
    }
}
