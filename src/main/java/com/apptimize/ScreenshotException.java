/*
 * Checked exception from ScreenshotController.buildScreenshotMessage that wraps the I/O or JSON
 * error that stopped encoding.
 */
package com.apptimize;

/**
 * A screenshot could not be encoded; the controller tries again shortly.
 */
class ScreenshotException extends Exception {
    ScreenshotException(String message, Throwable cause) {
        super(message, cause);
    }
}
