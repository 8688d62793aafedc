/*
 * Runnable that calls reloadAll on the component tree it was built with.
 */
package com.apptimize;

class ReloadTask extends BaseRunnable {
    final ComponentTree outer;
    ReloadTask(ComponentTree outer) {
        this.outer = outer;
    }
    @Override
    public void run() {
        outer.reloadAll();
    }

}
