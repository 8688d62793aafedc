/*
 * Base for the requests ApiClient.fetch runs. Headers are fixed at construction, while url, body,
 * method and tag are plain fields set later; parseResponse turns the response body into T.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

// One HTTP request that ApiClient.fetch runs: where it goes, what it sends and how its body is read.
abstract class ApiRequest<T> {
    // Extra request headers; none when null.
    final Map<String, String> headers;
    String url;
    String body;
    // The HTTP method; the connection's default when null.
    String method;
    // Names the request in logs.
    String tag;

    /**
     * Only the headers are stored; the client argument is not kept.
     */
    ApiRequest(ApiClient apiClient, Map<String, String> headers) {
        this.headers = headers;
    }

    public abstract T parseResponse(InputStream inputStream) throws IOException;
}
