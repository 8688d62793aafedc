/*
 * A parsed answer marks the fetcher loaded and is processed on the calling thread; each of the
 * three failure callbacks sets ConfigFetcher's refreshing flag instead.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

// Receives the answer to one configuration request of a SendUrlsTask: a parsed answer is processed
// at once (ProcessResponseTask); a failure re-arms the fetcher so that a later refresh tries again.
class ApiResponseCallback implements ResponseHandler<JSONObject> {
    final SendUrlsTask task;

    ApiResponseCallback(SendUrlsTask task) {
        this.task = task;
    }

    @Override
    public void handleResponse(JSONObject response, HttpURLConnection connection) {
        // Set before processing starts, so the fetcher counts as loaded even if processing then
        // throws.
        task.fetcher.loaded = true;
        new ProcessResponseTask(task.fetcher, response, connection, task.urlsHash).run();
    }

    @Override
    public void onStart() {
        ConfigFetcher.setRefreshing(true);
    }

    @Override
    public void onComplete() {
        ConfigFetcher.setRefreshing(true);
    }

    @Override
    public void onError() {
        ConfigFetcher.setRefreshing(true);
    }
}
