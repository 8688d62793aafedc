/*
 * A nullable Double sample; the three fixed numbers are passed unchanged to the base class.
 */
package com.apptimize;

// A local sample holding a decimal number that may be absent.
public class DoubleValue extends NullableValue<Double> {
    DoubleValue(long timestamp, double numericValue, Double value) {
        super(timestamp, numericValue, value, 17, 3, 13);
    }
}
