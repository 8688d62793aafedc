/*
 * Opens one HttpURLConnection per request with shared timeouts and User-Agent. It applies the
 * request's headers, method and body, reads the status, and routes the outcome to a
 * ResponseHandler callback. The connection is disconnected on every path.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's HTTP client (HttpURLConnection): runs the requests (ApiRequest) of the
 * configuration download and hands the parsed answer, or the failure, to a ResponseHandler.
 *
 * Server address: the library has no fixed address. {@link #serverUrl} is the base URL (for example
 * "http://127.0.0.1:8080"); the configuration URL (ConfigFetcher) and the address of the
 * configuration's upload targets (UploadScheduler) are serverUrl + urlSuffix. Setup sets it from
 * ApptimizeOptions.getServerUrl() through {@link #setServerUrl}; tests and the example point it at the
 * loopback stand-in (stubs/com/apptimize/stubs/ConfigServerStub). While it is null neither the
 * download nor an upload is made.
 *
 * ResponseHandler callbacks: handleResponse on a 2xx answer whose body parsed; onStart when the
 * server answered with another status; onComplete when the body could not be parsed; onError when
 * the request could not be made (no connection, refused, bad URL or method).
 */
public final class ApiClient {
    private static final String TAG = ApiClient.class.getSimpleName();
    /**
     * Used for both the connect and read timeouts when the configuration record gives none.
     */
    private static final long TIMEOUT_MILLIS = 15000;

    static boolean toggle;
    /**
     * Volatile so the value setup writes is seen by the threads that make requests.
     */
    static volatile String serverUrl;

    // Its timeout (when set) bounds each request; its flush interval spaces uploads (UploadScheduler).
    final ConfigRecord configRecord;
    final SecureRandom random;
    // Sent as the User-Agent of every request.
    final DeviceSettings deviceSettings;
    // Path part that names this app's configuration under the server address.
    final String urlSuffix;
    final JsonReader jsonReader = new JsonReader();

    // platform and transport are what SetupSequenceTask hands in; the client reads neither.
    ApiClient(ConfigRecord configRecord, SecureRandom random, DeviceSettings deviceSettings, String appKey,
              Analytics platform, Object transport) {
        this.configRecord = configRecord;
        this.random = random;
        this.deviceSettings = deviceSettings;
        // An app key "abc" gives "/abc", which is appended to the server URL.
        this.urlSuffix = "/" + appKey;
    }

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    static String getServerUrl() {
        return serverUrl;
    }

    // Requests the JSON document at url, sending body when it is not empty.
    void fetch(String url, String body, ResponseHandler<JSONObject> handler) {
        // A fresh JsonResponseParser is made for each call and carries the URL and body.
        fetch(new JsonResponseParser(this, url, body), handler);
    }

    <T> void fetch(ApiRequest<T> request, ResponseHandler<T> handler) {
        HttpURLConnection connection = null;
        try {
            // A malformed or null URL throws MalformedURLException, which is an IOException, and
            // so ends in onError.
            connection = open(request.url);
            if (request.headers != null) {
                for (Map.Entry<String, String> header : request.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (request.method != null) {
                // An unknown method name throws ProtocolException, also an IOException, and leads
                // to onError.
                connection.setRequestMethod(request.method);
            }
            // The body must be written before the status is read, because reading the response
            // sends the request; an empty body sends nothing.
            if (request.body != null && request.body.length() > 0) {
                write(connection, request.body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Integer division groups statuses by hundreds: 204 / 100 = 2 passes, while 304 / 100
            // = 3 and 404 / 100 = 4 go to onStart.
            if (status / 100 != 2) {
                ApptimizeLog.logWarning(TAG, request.tag + " " + request.url + " " + status);
                handler.onStart();
                return;
            }
            T result;
            InputStream in = connection.getInputStream();
            try {
                // Only an IOException from parsing leads to onComplete; the stream is closed in
                // both cases.
                result = request.parseResponse(in);
            } catch (IOException e) {
                ApptimizeLog.logWarningWithThrowable(TAG, request.url, e);
                handler.onComplete();
                return;
            } finally {
                in.close();
            }
            // The connection is still open here, so the handler can read headers from it; it is
            // disconnected after the handler returns.
            handler.handleResponse(result, connection);
        } catch (IOException e) {
            ApptimizeLog.logWarningWithThrowable(TAG, String.valueOf(request.url), e);
            handler.onError();
        } finally {
            if (connection != null) {
                // Runs after every outcome, including the early returns.
                connection.disconnect();
            }
        }
    }

    HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A record timeout of 30000 sets both timeouts to 30000 ms; with no record, or no timeout
        // in it, both are 15000. The long is narrowed to int.
        long timeout = configRecord != null && configRecord.timeoutMillis != null ? configRecord.timeoutMillis : TIMEOUT_MILLIS;
        connection.setConnectTimeout((int) timeout);
        connection.setReadTimeout((int) timeout);
        // Caching is off, so every fetch reaches the server.
        connection.setUseCaches(false);
        if (deviceSettings != null) {
            // Sent as the description, a space, then the SDK version.
            connection.setRequestProperty("User-Agent", deviceSettings.description + " " + deviceSettings.sdkVersion);
        }
        return connection;
    }

    static void write(HttpURLConnection connection, byte[] body) throws IOException {
        connection.setDoOutput(true);
        // Fixed-length mode declares the byte count, not the character count: "é" is one character
        // but two UTF-8 bytes.
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream out = connection.getOutputStream();
        try {
            out.write(body);
        } finally {
            // Closing the stream finishes the upload; it also runs when the write fails.
            out.close();
        }
    }

    // Reads a response body as a JSON object.
    static final class JsonReader {
        JSONObject read(InputStream in) throws ParseException {
            try {
                // Reads the whole body, then decodes it as UTF-8; read failures and invalid JSON
                // both surface as ParseException wrapping the original cause.
                return new JSONObject(new String(StreamUtils.readFully(in), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new ParseException(e);
            } catch (JSONException e) {
                throw new ParseException(e);
            }
        }
    }
}
