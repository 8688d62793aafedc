/*
 * Speaks a line-based protocol over TCP. The constructor connects and sends the header block on
 * the caller's thread, then starts a daemon thread that reports onOpen, passes each received line
 * to onMessage and ends with onClose. Writes are synchronized, so frames from different threads
 * don't interleave. A failed write or flush closes the socket, which makes the blocked readLine
 * throw and ends the reading loop.
 */
package com.apptimize;

import android.util.Pair;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;

// A Transport over a plain TCP socket to the URI's host and port. The headers go first, one
// "name: value" line each, then an empty line; after that each text frame is one line of UTF-8.
class PlainSocketTransport implements Transport {
    private static final String TAG = PlainSocketTransport.class.getSimpleName();
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final SocketListener listener;
    private final Socket socket = new Socket();
    private OutputStream out;

    // Connects at once; the listener hears the outcome on the connection's reading thread.
    PlainSocketTransport(URI uri, SocketListener listener, List<Pair<String, String>> headers) {
        this.listener = listener;
        try {
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()));
            out = new BufferedOutputStream(socket.getOutputStream());
            for (Pair<String, String> header : headers) {
                write((header.first + ": " + header.second).getBytes(UTF8));
            }
            // The empty frame writes a lone newline, the blank line that ends the header block;
            // flush then sends everything buffered so far.
            write(new byte[0]);
            flush();
        } catch (IOException e) {
            // Only connect or getOutputStream can throw here, since write and flush catch their
            // own failures, so out is still null after this branch.
            ApptimizeLog.logWarningWithThrowable(TAG, String.valueOf(uri), e);
            close();
        }
        // The reader starts even after a failed connect, so the listener still gets its onClose.
        Thread reader = new Thread(new ReadTask(this), TAG);
        reader.setDaemon(true);
        reader.start();
    }

    void read() {
        try {
            // A null out means the connect failed, so the listener gets onClose alone, with no
            // onOpen and no messages.
            if (out != null) {
                listener.onOpen(this);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF8));
                String line;
                // readLine strips the line end, so each message is one frame without its newline;
                // null means the peer closed its side.
                while ((line = in.readLine()) != null) {
                    listener.onMessage(line);
                }
            }
        } catch (IOException e) {
            ApptimizeLog.logVerbose(TAG, String.valueOf(e));
        } finally {
            // close runs whatever ended the loop, and before onClose, so the listener hears of the
            // close only once the socket is shut.
            close();
            listener.onClose();
        }
    }

    @Override
    public SocketListener getStream() {
        return listener;
    }

    @Override
    public synchronized void writeBytes(byte[] bytes) {
        // Bytes go to the buffered stream and reach the socket only on flush; after a failure has
        // closed the socket, each later write fails and logs again.
        try {
            out.write(bytes);
        } catch (IOException e) {
            ApptimizeLog.logWarningWithThrowable(TAG, TAG, e);
            close();
        }
    }

    // Writes one text frame.
    @Override
    public synchronized void write(byte[] bytes) {
        // A newline inside bytes would split the frame in two on the reading side.
        writeBytes(bytes);
        writeBytes(new byte[]{'\n'});
    }

    @Override
    public synchronized void flush() {
        try {
            out.flush();
        } catch (IOException e) {
            ApptimizeLog.logWarningWithThrowable(TAG, TAG, e);
            close();
        }
    }

    @Override
    public void close() {
        // close takes no lock, so the reader can shut the socket while a write holds the lock; a
        // second close does nothing.
        try {
            socket.close();
        } catch (IOException e) {
            ApptimizeLog.logVerbose(TAG, String.valueOf(e));
        }
    }

    // The reading thread's work.
    static final class ReadTask extends BaseRunnable {
        final PlainSocketTransport outer;

        ReadTask(PlainSocketTransport outer) {
            this.outer = outer;
        }

        @Override
        public void run() {
            outer.read();
        }
    }
}
