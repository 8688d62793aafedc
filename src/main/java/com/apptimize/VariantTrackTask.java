/*
 * Holds a boxed variant id and, on run, queues a VariantTrackAction for it on the task dispatcher.
 */
package com.apptimize;

final class VariantTrackTask extends BaseRunnable {
    final Long variantId;

    VariantTrackTask(Long variantId) {
        this.variantId = variantId;
    }

    @Override
    public void run() {
        TaskDispatcher.dispatch(new VariantTrackAction(this));

    }
}
