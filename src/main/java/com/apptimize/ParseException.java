/*
 * A checked exception that only wraps its cause and adds no message of its own.
 */
package com.apptimize;

// A response body that could not be read as JSON.
class ParseException extends Exception {
    ParseException(Throwable cause) {
        super(cause);
    }
}
