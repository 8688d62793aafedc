package com.apptimize.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the configuration / event-upload HTTP server that the library talks to through
 * ApiClient (config download by ConfigFetcher/SendUrlsTask, event upload by UploadScheduler).
 * The real server can't be had here; this one runs on loopback (127.0.0.1, ephemeral port) with the
 * JDK's com.sun.net.httpserver, serves only what it is given and keeps what it receives.
 *
 * API (for tests and the example):
 * <pre>
 *   ConfigServerStub server = new ConfigServerStub();
 *   server.start();                       // binds 127.0.0.1 on a free port
 *   server.baseUrl();                     // "http://127.0.0.1:PORT": give it to ApptimizeOptions.setServerUrl
 *                                         // (or ApiClient.setServerUrl), the library's server address setting
 *   server.setConfig(json);               // body served (200, application/json) to any request
 *                                         // without a body (the config download), on any path
 *   server.setResponse(path, code, body); // answer for one exact path (overrides the above, also for uploads)
 *   server.setStatus(code);               // status for every path without its own answer (default 200)
 *   server.uploads();                     // bodies of every request that carried a body (the uploads)
 *   server.requests();                    // "METHOD path?query" of every request received
 *   server.stop();
 * </pre>
 * Requests with a body are answered 200 with an empty body unless setResponse/setStatus says otherwise.
 * No config is made up: until setConfig is called, body-less requests are answered 404.
 */
public class ConfigServerStub implements HttpHandler {
    private HttpServer server;
    private volatile String config;
    private volatile int status = 200;
    private final Map<String, Object[]> responses = new HashMap<>();
    private final List<String> uploads = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setConfig(String json) {
        config = json;
    }

    public void setStatus(int code) {
        status = code;
    }

    public synchronized void setResponse(String path, int code, String body) {
        responses.put(path, new Object[] {code, body});
    }

    public synchronized List<String> uploads() {
        return Collections.unmodifiableList(new ArrayList<>(uploads));
    }

    public synchronized List<String> requests() {
        return Collections.unmodifiableList(new ArrayList<>(requests));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = readAll(exchange.getRequestBody());
        int code;
        String answer;
        synchronized (this) {
            requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
            if (body.length > 0) {
                uploads.add(new String(body, StandardCharsets.UTF_8));
            }
            Object[] own = responses.get(path);
            if (own != null) {
                code = (Integer) own[0];
                answer = (String) own[1];
            } else if (body.length > 0) {
                code = status;
                answer = "";
            } else if (config == null) {
                code = 404;
                answer = "";
            } else {
                code = status;
                answer = config;
            }
        }
        byte[] out = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            if (out.length > 0) {
                os.write(out);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
