/*
 * An integer variable value that reports ApptimizeVar.TYPE_INTEGER as its type, passing every
 * field to ValueResult.
 */
package com.apptimize;

// A whole-number value of a variable.
class IntResult extends ValueResult {

    IntResult(String key, Integer value, boolean defaultValue, Visibility visibility, Scope scope) {
        super(key, value, defaultValue, visibility, scope);
    }

    @Override
    String getType() {
        return ApptimizeVar.TYPE_INTEGER;
    }
}
