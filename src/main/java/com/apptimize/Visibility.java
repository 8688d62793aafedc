/*
 * An enum with only the one constant PUBLIC.
 */
package com.apptimize;

// Who may see a result.
public enum Visibility {
    PUBLIC
}
