/*
 * An EventMessenger that builds its Messenger lazily and ignores every update, broadcast and
 * tracked event, so callers get a reachable endpoint that acts on nothing.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

public class MessengerStub extends EventMessenger
{
    private Messenger messenger;
    
    public MessengerStub() {
        this.messenger = null;
    }
    
    @Override
    public Messenger getMessenger() {
        if (this.messenger == null) {
            // A Handler created with no arguments binds to the calling thread's Looper, so the
            // first caller of getMessenger must be on a thread that has one.
            this.messenger = new Messenger(new Handler());
        }
        return this.messenger;
    }
    
    @Override
    public void handleUpdate(final Message message) {
    }
    
    @Override
    public void handleBroadcast(final Message message) {
    }
    
    @Override
    public void onEventTracked(final String name, final long version) {
    }
}
