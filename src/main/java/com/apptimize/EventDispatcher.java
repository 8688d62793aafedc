/*
 * Declares what concrete dispatchers implement: start/stop lifecycle, scheduling by delivery mode,
 * flushing, dropping by user key and settling an upload over a connection. The flusher buffer is
 * shared with them.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

// Stores the event queue's events (IMMEDIATE ones at once, BATCHED ones through the buffer, the
// flusher) and settles uploads.
abstract class EventDispatcher {
    PendingEventBuffer flusher;

    abstract void drop(String userKey);

    abstract void flush();

    abstract void start();

    abstract void stop();

    abstract boolean isStopped();

    abstract void schedule(Builder<?, ?> builder, DeliveryMode mode);

    abstract void upload(List<JSONObject> events, HttpURLConnection connection);
}
