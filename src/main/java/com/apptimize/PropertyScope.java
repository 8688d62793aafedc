/*
 * Identifies a process by its pid. Two scopes are equal exactly when their pids match, so two
 * calls to current() in one process give equal map keys.
 */
package com.apptimize;

// The process that session properties belong to.
final class PropertyScope {
    final int pid;

    PropertyScope(int pid) {
        this.pid = pid;
    }

    static PropertyScope current() {
        return new PropertyScope(android.os.Process.myPid());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PropertyScope && ((PropertyScope) other).pid == pid;
    }

    @Override
    public int hashCode() {
        return pid;
    }
}
