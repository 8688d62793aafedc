/*
 * Declares the messenger a process exposes, plus handlers for update and broadcast messages and
 * for tracked events with a version.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

// The manager's side of the cross-process messages: the broker in the service process, a stub elsewhere.
public abstract class EventMessenger {
    public abstract Messenger getMessenger();

    public abstract void handleUpdate(Message message);

    public abstract void handleBroadcast(Message message);

    public abstract void onEventTracked(String name, long version);
}
