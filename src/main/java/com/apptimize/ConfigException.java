/*
 * A checked exception that carries only a message.
 */
package com.apptimize;

// A configuration property that is unknown or has a bad value.
class ConfigException extends Exception {
    ConfigException(String message) {
        super(message);
    }
}
