/*
 * Releases one count of a latch while holding the lock that EntryStore.getLock returns for the
 * store, so the release is ordered with any code synchronized on that same lock.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

class CountDownTask extends BaseRunnable {
    final EntryStore store;
    final CountDownLatch latch;
    
    CountDownTask(final EntryStore store, final CountDownLatch latch) {
        this.store = store;
        this.latch = latch;
    }
    
    @Override
    public void run() {
        synchronized (EntryStore.getLock(this.store)) {
            this.latch.countDown();
        }
    }
}
