/*
 * A null array passes, and so do null elements. The scan stops at the first element that is not
 * Serializable and throws IllegalArgumentException with that element's class name as the message.
 */
package com.apptimize;

import java.io.Serializable;

// Checks what is put into a Bundle for another process.
final class ArgumentChecks {
    private ArgumentChecks() {
    }

    // Every argument must be null or Serializable to cross the process boundary.
    static void validate(Object[] args) {
        if (args == null) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null && !(args[i] instanceof Serializable)) {
                throw new IllegalArgumentException(args[i].getClass().getName());
            }
        }
    }
}
