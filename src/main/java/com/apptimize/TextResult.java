/*
 * Variable result typed as a string; fromJson rebuilds it from the kind tag "TextResult" with a
 * null scope.
 */
package com.apptimize;

// A text value of a variable.
class TextResult extends ValueResult {

    TextResult(String key, String value, boolean defaultValue, Visibility visibility, Scope scope) {
        super(key, value, defaultValue, visibility, scope);
    }

    @Override
    String getType() {
        return ApptimizeVar.TYPE_STRING;
    }
}
