/*
 * Tests the configuration download path and the on-disk config cache under Robolectric. setUp
 * clears stored device sets, initializes DeviceIdentity from the application context and starts a
 * ConfigServerStub; tearDown undoes each of these. Resetting in tearDown keeps static state such
 * as ConfigFetcher.refreshing and the active core from carrying into the next test. The tests feed
 * ProcessResponseTask JSON read from the stub, or built by hand, and then check what
 * ExperimentManager, ConfigCache and the fetcher flag hold.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.apptimize.stubs.ConfigServerStub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Configuration download and config cache.
@RunWith(RobolectricTestRunner.class)
public class ConfigDownloadTest {
    private Context context;
    private Analytics analytics;
    private ConfigServerStub server;
    private ApiClient apiClient;
    private String deviceId;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // Cleared before DeviceIdentity is initialized, so a device set stored by an earlier test
        // cannot start this one disabled, as answerNamingThisDeviceTurnsTheLibraryOff would
        // otherwise leave it.
        TestSupport.clearDeviceSets(context);
        DeviceIdentity.initialize(ContextInfo.from(context));
        deviceId = DeviceIdentity.getDeviceId();
        analytics = new Analytics(new ErrorHandler(), new Analytics.EventLog(), null);
        server = TestSupport.startServer();
        // One client shared by every fetcher and parser a test builds.
        apiClient = new ApiClient(null, new SecureRandom(), null, "key", analytics, null);
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.resetStart();
        // Pairs with the initialize call in setUp.
        DeviceIdentity.initialize(null);
        TestSupport.clearDeviceSets(context);
    }

    private ConfigCache newCache() {
        // Each call builds a new cache over the same context, so a second one reads what the first
        // stored; the tests use this to model the next start.
        return new ConfigCache(context, analytics, true, false);
    }

    // Through the start: its cleanup drops a cache entry past its age; the download from the stand-in is
    // stopped by JsonResponseParser's hidden method (""), so nothing reaches the server; the stand-in's
    // answer (no device properties) handed to ProcessResponseTask reaches the experiment manager and
    // is stored, and the next start reads it back.
    @Test
    public void configFromTheServerReachesTheExperimentManager() throws Exception {
        File entries = CacheManager.getCacheDir(context);
        File old = new File(entries, "old");
        File recent = new File(entries, "recent");
        assertTrue(entries.mkdirs() && old.createNewFile() && recent.createNewFile());
        // Ninety days in milliseconds: 90 × 24 × 60 × 60 × 1000 = 7,776,000,000. The long literal
        // keeps the product from overflowing int. The entry named recent keeps its current time
        // and must survive the cleanup.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 90L * 24 * 60 * 60 * 1000));
        server.setConfig("{\"revision\": 4}");
        // Cleared first, so the assertion after the start proves the start itself set the flag
        // again.
        ConfigFetcher.setRefreshing(false);
        ApptimizeOptions options = new ApptimizeOptions().setServerUrl(server.baseUrl());
        // Taken before setup, so awaitBackground waits for a task that finished after this count
        // rather than one from an earlier test.
        long done = EventQueueTest.backgroundDone();
        Apptimize.setup(context, "key-a3", options);
        // The start's CheckEnvironmentTask: its failed attempts re-arm the fetcher.
        EventQueueTest.awaitBackground(done);
        assertTrue(ConfigFetcher.refreshing);
        assertTrue(server.requests().isEmpty());
        assertFalse(old.exists());
        assertTrue(recent.exists());

        ExperimentManager manager = Apptimize.activeCore.getStore();
        ConfigFetcher fetcher = new ConfigFetcher(apiClient, manager, Apptimize.sdkState, Apptimize.platform);
        // The parser is built only to read the URL it derives from the fetcher's first entry. That
        // URL must be the stub's base URL followed by /key and digits.
        String url = new JsonResponseParser(apiClient, fetcher.urls().get(0), "").url;
        assertTrue(url, url.matches(server.baseUrl() + "/key\\d+"));

        // A request made directly to the stub, outside the library's download, gives
        // ProcessResponseTask a real connection and body. It is the one request the stub records
        // below.
        HttpURLConnection connection = apiClient.open(server.baseUrl());
        try {
            new ProcessResponseTask(fetcher, apiClient.jsonReader.read(connection.getInputStream()), connection, "h").run();
        } catch (NullPointerException stopped) {
            // StateManager's bridge is built from hidden method names: persisting the new state stops there.
        }
        // Revision 4 comes from the stub's config, so the answer reached the manager even though
        // persisting it threw.
        assertEquals(4, manager.getCurrentState().getConfig().getRevision());
        assertEquals(1, server.requests().size());
        // ResetFlagTask, the callback of a processed answer, re-arms the fetcher.
        ConfigFetcher.setRefreshing(false);
        new ResetFlagTask(null).run();
        assertTrue(ConfigFetcher.refreshing);

        // The next start reads the stored configuration back; building its manager then stops where
        // persisting did, at StateManager's bridge, and its early core (no store) holds diagnostics back.
        TestSupport.resetStart();
        Apptimize.setup(context, "key-a3", options);
        assertEquals(4, Apptimize.platform.getStateStore().get().getConfig().getRevision());
        analytics.getEventSink().send(EventType.CACHE_STATE);
        assertEquals(1, analytics.getEventSink().pending.size());
    }

    @Test
    public void answerNamingThisDeviceTurnsTheLibraryOff() throws Exception {
        // An answer whose device list holds this device's id; revision 1 is included so the config
        // itself parses.
        JSONObject answer = new JSONObject().put("", new JSONArray().put(deviceId)).put("revision", 1);
        ConfigCache cache = newCache();
        assertTrue(cache.isEnabled());
        // While the cache is enabled logMessage returns false; once the device is turned off it
        // returns true.
        assertFalse(cache.logMessage(ApptimizeOptions.LogLevel.INFO, "t", "m"));

        // The fetcher gets no manager and takes the cache as its SDK state, so the answer acts
        // only through the cache.
        new ProcessResponseTask(new ConfigFetcher(apiClient, null, cache, analytics), answer, null, "h").run();

        assertFalse(cache.isEnabled());
        assertFalse(ConfigFetcher.refreshing);
        // Turning off also counts metadataLatch down to zero.
        assertEquals(0, Apptimize.metadataLatch.getCount());
        assertTrue(cache.logMessage(ApptimizeOptions.LogLevel.INFO, "t", "m"));
        // The stored set keeps the next start off, and flushEvents reports it.
        ConfigCache next = newCache();
        assertFalse(next.isEnabled());
        next.flushEvents(analytics);
        assertEquals(EventType.CACHE_STATE, analytics.getEventSink().pending.get(0)[0]);
    }

    @Test
    public void markerFileIsNotWrittenWithTheHiddenCharset() {
        ConfigCache cache = newCache();
        // writeCacheFile reports false, yet it leaves an empty file named after the device id in
        // the context's cache directory. An empty marker does not disable a new cache.
        assertFalse(cache.writeCacheFile("marker"));
        File marker = new File(context.getCacheDir(), deviceId);
        assertTrue(marker.exists());
        assertEquals(0, marker.length());
        assertTrue(newCache().isEnabled());
        cache.deleteCacheFile();
        assertFalse(marker.exists());
    }

    // Tells which way key-set requests ended.
    static final class KeyResults implements KeyRequestClient.Listener {
        String results = "";

        @Override
        public void onSuccess(String url, Set<String> keys) {
            // Appends the set in its toString form, for example [a, b].
            results += keys;
        }

        @Override
        public void onFailure(String url) {
            results += "failed";
        }
    }

    // The key-set request takes StringResponseParser's hidden method (""): it fails before it is sent.
    // An answer that is not JSON, and a config without a revision, are refused.
    @Test
    public void failedRequestsAndBadAnswersTakeTheErrorPaths() throws Exception {
        KeyResults listener = new KeyResults();
        // The task runs on the test thread, so the listener has been called by the time run
        // returns.
        new RequestTask(new KeyRequestClient(apiClient, server.baseUrl(), listener)).run();
        assertEquals("failed", listener.results);
        assertTrue(server.requests().isEmpty());

        try {
            // An empty URL and method suffice because only parseResponse is exercised. A body that
            // is not JSON must surface as IOException.
            new JsonResponseParser(apiClient, "", "").parseResponse(
                    new ByteArrayInputStream("not json".getBytes(StandardCharsets.UTF_8)));
            fail();
        } catch (IOException expected) {
        }
        // No revision: ServerConfig.parse throws, the task logs it, hands nothing on and re-arms the fetcher.
        ConfigFetcher.setRefreshing(false);
        new ProcessResponseTask(new ConfigFetcher(apiClient, null, null, analytics), new JSONObject("{}"), null, "h").run();
        assertTrue(ConfigFetcher.refreshing);
    }
}
