/*
 * A checked exception carrying a message and the cause of a failed property read.
 */
package com.apptimize;

// A view property could not be read.
class TargetAccessException extends Exception {
    TargetAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
