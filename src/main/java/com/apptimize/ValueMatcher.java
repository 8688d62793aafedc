/*
 * Compares two attribute values: null only matches null, numbers compare across types, and
 * everything else uses equals.
 */
package com.apptimize;

// Matches an expected attribute value against an actual one.
final class ValueMatcher {
    private ValueMatcher() {
    }

    // Numbers compare by value, other values by equals.
    static boolean matches(Object expected, Object actual) {
        if (expected == null || actual == null) {
            return expected == actual;
        }
        // Integer 3 and Double 3.0 match through their double values; the string "3" and the
        // number 3 do not.
        if (expected instanceof Number && actual instanceof Number) {
            return ((Number) expected).doubleValue() == ((Number) actual).doubleValue();
        }
        return expected.equals(actual);
    }
}
