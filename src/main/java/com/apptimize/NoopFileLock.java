/*
 * lock and unlock both return at once, so callers can pair them without touching any file.
 */
package com.apptimize;

// The lock before the manager is initialized: one process, nothing to guard against.
final class NoopFileLock implements FileLock {
    @Override
    public void lock() {
    }

    @Override
    public void unlock() {
    }
}
