/*
 * Flushes the dispatcher's flusher only when the environment's config reports enabled; a disabled
 * config or a null flusher makes the run do nothing.
 */
package com.apptimize;

class FlushEnvironmentTask extends BaseRunnable {
    final EventDispatcher dispatcher;
    final Analytics environment;
    
    FlushEnvironmentTask(final EventDispatcher dispatcher, final Analytics environment) {
        this.dispatcher = dispatcher;
        this.environment = environment;
    }
    
    @Override
    public void run() {
        if (!this.environment.getConfig().isEnabled()) {
            return;
        }
        if (this.dispatcher.flusher != null) {
            this.dispatcher.flusher.flush();
        }
    }
}
