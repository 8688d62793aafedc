/*
 * Seven operand kinds with no fields or behaviour; each constant's ordinal follows the listed
 * order.
 */
package com.apptimize;

/** The kind of operand a targeting operator takes. */
enum ValueType {
    SCALAR, MAP, LIST, SET, COMPOUND, ATTRIBUTE, UNKNOWN
}
