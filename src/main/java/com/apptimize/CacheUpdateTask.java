/*
 * Runnable that simply calls update on the resource cache it was built with.
 */
package com.apptimize;

class CacheUpdateTask extends BaseRunnable {
    final ResourceCache outer;
    CacheUpdateTask(ResourceCache outer) {
        this.outer = outer;
    }
    @Override
    public void run() {
        outer.update();
    }

}
