/*
 * Lists every operator a rule may name, with UNKNOWN as the fallback for any name not on the list.
 */
package com.apptimize;

/** The operators of targeting rules. */
enum OperatorType {
    EQUALS, NOT_EQUALS, MATCHES_REGEX, NOT_MATCHES_REGEX, GREATER_THAN, GREATER_THAN_OR_EQUAL, LESS_THAN,
    LESS_THAN_OR_EQUAL, IS_TRUE, MAP_MATCH, IN_LIST, NOT_IN_LIST, INTERSECTS, AND, OR, NOT, RESULT_IS_NULL,
    RESULT_IS_NOT_NULL, VALUE_IS_NULL, VALUE_IS_NOT_NULL, HAS_KEY, NOT_HAS_KEY, IS_KNOWN_OPERATOR,
    IS_UNKNOWN_OPERATOR, UNKNOWN;

    /** The operator whose name is {@code name} (the form TriggerCondition writes), or UNKNOWN. */
    static OperatorType fromString(String name) {
        // A linear scan over values(); matching is exact and case-sensitive, so equals or a null
        // name gives UNKNOWN.
        for (OperatorType type : values()) {
            // UNKNOWN itself is never matched, so the string UNKNOWN reaches it only through the
            // fallback.
            if (type != UNKNOWN && type.toString().equals(name)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
