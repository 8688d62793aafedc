/*
 * Fixes the value type to Integer; everything else, including the constant arguments, goes
 * straight to NullableValue.
 */
package com.apptimize;

// A local sample holding a whole number that may be absent.
public class IntValue extends NullableValue<Integer> {
    IntValue(long timestamp, double numericValue, Integer value) {
        super(timestamp, numericValue, value, 9, 19, 4);
    }
}
