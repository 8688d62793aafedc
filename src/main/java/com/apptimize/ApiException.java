/*
 * Carries a message and no cause; because it is checked, every caller must catch or declare it.
 */
package com.apptimize;

/**
 * A checked failure of the library's own data (a missing template, an unreadable record).
 */
class ApiException extends Exception {
    private static final long serialVersionUID = 1L;

    ApiException(String message) {
        super(message);
    }
}
