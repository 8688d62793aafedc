/*
 * Manages at most one editor connection at a time. open creates a Link and posts a ConnectTask
 * through Dispatcher; the connector reports back through that Link, which stores the Transport on
 * open and clears it on close. link and transport are shared with those callbacks and are only
 * read or changed while holding the SocketTransport monitor. Every Link callback first checks that
 * it is still the current link, so a closed or replaced connection cannot change state. send
 * writes only once a transport is set.
 */
package com.apptimize;

import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.Collections;

// The connection to the editor at `url`: opened through the SocketConnector off the calling thread,
// it sends each JSON message as one text frame and hands each one received to the callback.
class SocketTransport {
    private static final String TAG = SocketTransport.class.getSimpleName();
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final String url;
    private final SocketConnector connector;
    private final TransportCallback callback;
    private final Analytics analytics;
    // The connection being opened or open, and the transport once it is open.
    private Link link;
    private Transport transport;

    SocketTransport(String url, SocketConnector connector, TransportCallback callback, Analytics analytics) {
        this.url = url;
        this.connector = connector;
        this.callback = callback;
        this.analytics = analytics;
    }

    /**
     * Does nothing while a Link exists, whether it is still connecting or already open, so
     * repeated calls start only one connection.
     */
    synchronized void open() {
        if (link != null) {
            return;
        }
        link = new Link();
        Dispatcher.post(new ConnectTask(link));
    }

    void close() {
        Transport open;
        synchronized (this) {
            open = transport;
            // Clearing link here makes every later callback of the old Link a no-op, including the
            // onClose the transport may report.
            link = null;
            transport = null;
        }
        // The transport is closed after the lock is released, so the lock is never held during its
        // close.
        if (open != null) {
            open.close();
        }
    }

    // Drops the connection and opens a new one.
    void reset() {
        // close drops the current Link, so open finds none and starts a fresh connection with a
        // new Link.
        close();
        open();
    }

    void send(JSONObject message) {
        Transport open;
        synchronized (this) {
            open = transport;
        }
        // Without an open transport the message is only logged at verbose level and dropped;
        // nothing is queued for a later connection.
        if (open == null) {
            ApptimizeLog.logVerbose(TAG, message.toString());
            return;
        }
        // The whole message goes out as one UTF-8 write followed by a flush.
        open.write(message.toString().getBytes(UTF8));
        open.flush();
    }

    String getUrl() {
        return url;
    }

    synchronized boolean isConnected() {
        return transport != null;
    }

    // Opens one connection, off the calling thread.
    private final class ConnectTask extends BaseRunnable {
        final Link opening;

        ConnectTask(Link opening) {
            this.opening = opening;
        }

        @Override
        public void run() {
            try {
                // No extra headers are passed, and opening is the Link made by the open call that
                // posted this task.
                connector.connect(URI.create(url), opening, Collections.<Pair<String, String>>emptyList());
            } catch (RuntimeException e) {
                ApptimizeLog.logWarningWithThrowable(TAG, url, e);
                // A connect failure goes through the Link's onClose, which clears link only if it
                // is still current, so a later open can start over and the callback hears the
                // close.
                opening.onClose();
            }
        }
    }

    // Hears one connection; once it is closed or replaced, what it hears is ignored.
    private final class Link implements SocketListener {
        @Override
        public void onOpen(Transport opened) {
            synchronized (SocketTransport.this) {
                // A connection that finishes opening after close or reset replaced its Link is
                // closed at once and never becomes the transport.
                if (link != this) {
                    opened.close();
                    return;
                }
                transport = opened;
            }
            // The callback runs after the lock is released.
            callback.onOpen();
        }

        @Override
        public void onMessage(String text) {
            synchronized (SocketTransport.this) {
                if (link != this) {
                    return;
                }
            }
            try {
                callback.onMessage(new JSONObject(text), analytics);
            } catch (JSONException e) {
                // A frame that is not a JSON object is logged and skipped; the connection stays
                // open.
                ApptimizeLog.logWarningWithThrowable(TAG, text, e);
            }
        }

        @Override
        public void onClose() {
            synchronized (SocketTransport.this) {
                // A stale Link's close neither clears the current connection nor reaches the
                // callback.
                if (link != this) {
                    return;
                }
                link = null;
                transport = null;
            }
            callback.onClose();
        }
    }
}
