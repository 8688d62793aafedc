/*
 * lock blocks until the lock is held and unlock releases it. Either may fail with IOException.
 */
package com.apptimize;

import java.io.IOException;

// Guards storage shared by the app's processes.
interface FileLock {
    void lock() throws IOException;

    void unlock() throws IOException;
}
