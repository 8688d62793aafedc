package com.apptimize;

import android.os.HandlerThread;

// A started thread with its own Looper on which the cross-process messages are handled.
class MessageSourceFactory extends HandlerThread {
    private static final String TAG = MessageSourceFactory.class.getSimpleName();

    private MessageSourceFactory() {
        super(TAG);
    }

    static MessageSourceFactory create() {
        MessageSourceFactory source = new MessageSourceFactory();
        source.start();
        return source;
    }
}
