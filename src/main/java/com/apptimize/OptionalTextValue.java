/*
 * A NullableValue of String fixed to the key indexes 14, 16 and 18 for the type, the null key and
 * the value key.
 */
package com.apptimize;

// A local sample holding a text that may be absent.
public class OptionalTextValue extends NullableValue<String> {
    OptionalTextValue(long timestamp, double numericValue, String value) {
        super(timestamp, numericValue, value, 14, 16, 18);
    }
}
