/*
 * Serializes threads of this process with the object's monitor, then takes a FileChannel lock for
 * other processes. held and access are set together by lock and cleared together by unlock.
 */
package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

// An exclusive lock on a file, held across the app's processes (and, within one, by one thread at a time).
final class FileStorageLock implements FileLock {
    private final File file;
    private RandomAccessFile access;
    private java.nio.channels.FileLock held;

    FileStorageLock(File file) {
        this.file = file;
    }

    @Override
    public synchronized void lock() throws IOException {
        // FileChannel.lock throws OverlappingFileLockException if this JVM already holds the lock,
        // so other threads wait here instead. The lock is not reentrant: a holder calling lock
        // again waits until some thread unlocks.
        while (held != null) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
        }
        // Mode "rw" creates the file if it is missing.
        access = new RandomAccessFile(file, "rw");
        FileChannel channel = access.getChannel();
        try {
            held = channel.lock();
        } catch (IOException e) {
            access.close();
            access = null;
            throw e;
        }
    }

    @Override
    public synchronized void unlock() throws IOException {
        // Unlocking when not held does nothing.
        if (held == null) {
            return;
        }
        try {
            held.release();
            access.close();
        } finally {
            // Cleared and waiters woken even if release or close throws, so waiting threads can
            // retry.
            held = null;
            access = null;
            notifyAll();
        }
    }
}
