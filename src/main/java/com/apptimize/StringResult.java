/*
 * A ValueResult that reports the string type constant and also offers its value as a code-block
 * name.
 */
package com.apptimize;

// A string value; for a code-block test it names the variant method to run.
class StringResult extends ValueResult {

    StringResult(String key, String value, boolean defaultValue, Visibility visibility, Scope scope) {
        super(key, value, defaultValue, visibility, scope);
    }

    @Override
    String getType() {
        return ApptimizeVar.TYPE_STRING;
    }

    String getCodeBlockName() {
        // Returns the stored value itself, cast to String.
        return (String) getValue();
    }
}
