package com.apptimize.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the editor/preview server that MessageDispatcher connects to (through SocketTransport,
 * PlainSocketConnector and PlainSocketTransport). The real server can't be had here; this one listens on
 * loopback (127.0.0.1, a free port), accepts the library's connections, records every line (one JSON
 * message each) the library sends after its header lines, and can send a command line back.
 *
 * <pre>
 *   EditorServerStub server = new EditorServerStub();
 *   server.start();
 *   server.url();                 // "tcp://127.0.0.1:PORT": the editor url setting handed to MessageDispatcher
 *   server.awaitMessages(1, ms);  // waits for what the library sent
 *   server.send(json);            // sends one command to the connected library
 *   server.stop();
 * </pre>
 */
public class EditorServerStub {
    private ServerSocket serverSocket;
    private Socket client;
    private int connections;
    private final List<String> messages = new ArrayList<String>();

    public void start() throws IOException {
        serverSocket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Loop(this, null), "EditorServerStub");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String url() {
        return "tcp://127.0.0.1:" + serverSocket.getLocalPort();
    }

    void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                synchronized (this) {
                    client = socket;
                    connections++;
                    notifyAll();
                }
                Thread reader = new Thread(new Loop(this, socket), "EditorServerStub-reader");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    void readLoop(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            boolean inHeaders = true;
            String line;
            while ((line = in.readLine()) != null) {
                synchronized (this) {
                    if (inHeaders) {
                        inHeaders = !line.isEmpty();
                    } else {
                        messages.add(line);
                    }
                    notifyAll();
                }
            }
        } catch (IOException e) {
            // the connection ended
        }
    }

    /** Sends one command line to the most recent connection. */
    public void send(String command) throws IOException {
        Socket socket;
        synchronized (this) {
            socket = client;
        }
        if (socket == null) {
            throw new IOException("no connection");
        }
        OutputStream out = socket.getOutputStream();
        out.write((command + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Waits until at least `count` connections were accepted; returns the number accepted. */
    public synchronized int awaitConnections(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (connections < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return connections;
    }

    /** Waits until at least `count` messages were received; returns a copy of them. */
    public synchronized List<String> awaitMessages(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (messages.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return new ArrayList<String>(messages);
    }

    public void stop() throws IOException {
        serverSocket.close();
        Socket socket;
        synchronized (this) {
            socket = client;
        }
        if (socket != null) {
            socket.close();
        }
    }

    // A thread's work: the accepting loop, or the reading loop of one connection.
    static final class Loop implements Runnable {
        final EditorServerStub server;
        final Socket socket;

        Loop(EditorServerStub server, Socket socket) {
            this.server = server;
            this.socket = socket;
        }

        @Override
        public void run() {
            if (socket == null) {
                server.acceptLoop();
            } else {
                server.readLoop(socket);
            }
        }
    }
}
