package com.apptimize;

/**
 * Listener for updates.
 */
public interface UpdateListener {
    /**
     * Called on an update.
     */
    public void onUpdate();
}
