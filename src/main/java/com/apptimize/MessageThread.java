/*
 * create is the only way to get one, and it starts the thread before returning, so callers can
 * build a Handler on its Looper at once.
 */
package com.apptimize;

import android.os.HandlerThread;

// A started thread with its own Looper on which the cross-process messages are handled.
class MessageThread extends HandlerThread {
    private static final String TAG = MessageThread.class.getSimpleName();

    private MessageThread() {
        // The thread's name is MessageThread.
        super(TAG);
    }

    static MessageThread create() {
        MessageThread source = new MessageThread();
        source.start();
        return source;
    }
}
