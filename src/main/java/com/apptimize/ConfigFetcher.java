/*
 * refreshing is one static flag shared by every fetcher and tested under the class lock, so only
 * one refresh at a time gets through. loaded is cleared before each download attempt and read
 * after it. Every send task made here gets a reference back to this fetcher, which is how its
 * outcome reaches this object.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the configuration and hands it to the experiment manager. urls() gives the server
 * address setting (ApiClient.serverUrl); JsonResponseParser appends ApiClient.urlSuffix. start() runs
 * CheckEnvironmentTask on a background thread: up to two download attempts, and without an answer
 * the stored configuration (handleMissingEnvironment), then finish(). refresh() downloads again
 * when the fetcher is armed: a refresh disarms it, ResetFlagTask re-arms it once the answer has
 * been processed, a failed request or an unreadable answer re-arms it, and a device turned off by
 * the answer leaves it off.
 */
class ConfigFetcher {
    static final String TAG = ConfigFetcher.class.getSimpleName();

    /**
     * Starts true, so the first refresh goes through.
     */
    static volatile boolean refreshing = true;

    final ApiClient apiClient;
    // Takes the parsed configuration (trackEventWithCallback).
    final ExperimentManager transport;
    // Reads the device sets of an answer and says whether the library stays on.
    final ConfigCache responseHandler;
    // The environment the parser reads.
    final Analytics parserConfig;
    volatile boolean loaded;

    ConfigFetcher(ApiClient apiClient, ExperimentManager transport, ConfigCache responseHandler, Analytics parserConfig) {
        this.apiClient = apiClient;
        this.transport = transport;
        this.responseHandler = responseHandler;
        this.parserConfig = parserConfig;
    }

    static void setRefreshing(boolean value) {
        // Written without the class lock, but the field is volatile, so refresh sees the new
        // value.
        refreshing = value;
    }

    List<String> urls() {
        List<String> urls = new ArrayList<String>();
        // A null server URL gives an empty list.
        String base = ApiClient.getServerUrl();
        if (base != null) {
            urls.add(base);
        }
        return urls;
    }

    SendUrlsTask newSendTask() {
        List<String> urls = urls();
        // The last argument is the list's hash as text. An empty list hashes to 1, so with no URL
        // it is "1".
        SendUrlsTask task = new SendUrlsTask(urls, apiClient, String.valueOf(urls.hashCode()));
        task.fetcher = this;
        return task;
    }

    void start() {
        // The first download runs off the calling thread, and start returns at once.
        Dispatcher.post(new CheckEnvironmentTask(this, parserConfig));
    }

    // Downloads the configuration again unless a download is under way or the fetcher is off.
    boolean refresh() {
        // The test and clear happen under the class lock, so of two concurrent callers only one
        // posts a task and the other gets false.
        synchronized (ConfigFetcher.class) {
            if (!refreshing) {
                return false;
            }
            refreshing = false;
        }
        // Posted outside the lock. The flag is already false, so no second post slips in
        // meanwhile.
        Dispatcher.post(newSendTask());
        return true;
    }

    // One download attempt; true when an answer arrived and was processed.
    boolean attemptLoad() {
        loaded = false;
        // Runs the task on the calling thread, so loaded holds this attempt's outcome when run
        // returns.
        newSendTask().run();
        return loaded;
    }

    // No answer from the server: the experiment manager goes on with the stored configuration.
    void handleMissingEnvironment() {
        transport.resetExperiments();
    }

    // The first download is over, with or without an answer: setup stops waiting for it.
    void finish() {
        // A null latch means nothing is waiting, so there is nothing to release.
        if (Apptimize.metadataLatch != null) {
            Apptimize.metadataLatch.countDown();
        }
    }
}
