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
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// J16 (configuration download) and J18 (config cache).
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
        TestSupport.clearDeviceSets(context);
        DeviceIdentity.initialize(ContextInfo.from(context));
        deviceId = DeviceIdentity.getDeviceId();
        analytics = new Analytics(new ErrorHandler(), new Analytics.EventLog(), null);
        server = TestSupport.startServer();
        apiClient = new ApiClient(null, new SecureRandom(), null, "key", analytics, null);
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.resetStart();
        DeviceIdentity.initialize(null);
        TestSupport.clearDeviceSets(context);
    }

    private ConfigCache newCache() {
        return new ConfigCache(context, analytics, true, false);
    }

    // The stand-in's answer to a plain GET, as ProcessResponseTask receives it.
    private HttpURLConnection get() throws IOException {
        HttpURLConnection connection = apiClient.open(server.baseUrl() + apiClient.urlSuffix);
        assertEquals(200, connection.getResponseCode());
        return connection;
    }

    private JSONObject body(HttpURLConnection connection) throws Exception {
        return apiClient.jsonReader.read(connection.getInputStream());
    }

    // Through the start: the download from the stand-in is stopped by JsonResponseParser's hidden method
    // (""), so nothing reaches the server; the stand-in's answer handed to ProcessResponseTask is parsed
    // and reaches the experiment manager.
    @Test
    public void configFromTheServerReachesTheExperimentManager() throws Exception {
        server.setConfig("{\"revision\": 4}");
        ConfigFetcher.setRefreshing(false);
        Apptimize.setup(context, "key-a3", new ApptimizeOptions().setServerUrl(server.baseUrl()));
        // The start's CheckEnvironmentTask: its failed attempts re-arm the fetcher.
        for (int i = 0; i < 100 && !ConfigFetcher.refreshing; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(500);
        assertTrue(ConfigFetcher.refreshing);
        assertTrue(server.requests().isEmpty());

        ExperimentManager manager = Apptimize.activeConfig.getStore();
        ConfigFetcher fetcher = new ConfigFetcher(apiClient, manager, Apptimize.sdkState, Apptimize.platform);
        assertEquals(1, fetcher.urls().size());
        assertFalse(fetcher.attemptLoad());
        assertTrue(server.requests().isEmpty());

        HttpURLConnection connection = get();
        try {
            new ProcessResponseTask(fetcher, body(connection), connection, "h").run();
        } catch (NullPointerException stopped) {
            // StateManager's bridge is built from hidden method names: persisting the new state stops there.
        }
        assertEquals(4, manager.getCurrentState().getRequest().getRevision());
        assertEquals(1, server.requests().size());
        // ResetFlagTask, the callback of a processed answer, re-arms the fetcher.
        ConfigFetcher.setRefreshing(false);
        new ResetFlagTask(null).run();
        assertTrue(ConfigFetcher.refreshing);
    }

    @Test
    public void answerNamingThisDeviceTurnsTheLibraryOff() throws Exception {
        server.setConfig(new JSONObject().put("", new JSONArray().put(deviceId)).put("revision", 1).toString());
        ConfigCache cache = newCache();
        assertTrue(cache.isEnabled());
        assertFalse(cache.logMessage(ApptimizeOptions.LogLevel.INFO, "t", "m"));
        ConfigFetcher fetcher = new ConfigFetcher(apiClient, null, cache, analytics);
        HttpURLConnection connection = get();

        new ProcessResponseTask(fetcher, body(connection), connection, "h").run();

        assertFalse(cache.isEnabled());
        assertFalse(ConfigFetcher.refreshing);
        assertEquals(0, Apptimize.metadataLatch.getCount());
        assertTrue(cache.logMessage(ApptimizeOptions.LogLevel.INFO, "t", "m"));
        // The stored set keeps the next start off, and flushEvents reports it.
        ConfigCache next = newCache();
        assertFalse(next.isEnabled());
        next.flushEvents(analytics);
        assertEquals(EventType.CACHE_STATE, analytics.getEventSink().pending.get(0)[0]);
    }

    @Test
    public void answerForOtherDevicesKeepsItOnAndBadConfigIsLogged() throws Exception {
        ConfigCache cache = newCache();
        cache.applyRemoteSets(new JSONObject().put("", new JSONArray().put("other")));
        assertTrue(cache.isEnabled());
        assertEquals(1, Apptimize.metadataLatch.getCount());
        cache.flushEvents(analytics);
        assertTrue(analytics.getEventSink().pending.isEmpty());

        // No revision: ResponseParser.parse throws, the task logs it and hands nothing on.
        server.setConfig("{\"x\": 1}");
        HttpURLConnection connection = get();
        new ProcessResponseTask(new ConfigFetcher(apiClient, null, cache, analytics), body(connection), connection, "h").run();
        assertTrue(ConfigFetcher.refreshing);
    }

    @Test
    public void markerFileIsNotWrittenWithTheHiddenCharset() {
        ConfigCache cache = newCache();
        assertFalse(cache.writeCacheFile("marker"));
        File marker = new File(context.getCacheDir(), deviceId);
        assertTrue(marker.exists());
        assertEquals(0, marker.length());
        assertTrue(newCache().isEnabled());
        cache.deleteCacheFile();
        assertFalse(marker.exists());
    }

    @Test
    public void failedRequestsTakeTheErrorPaths() throws Exception {
        final List<String> results = new ArrayList<String>();
        KeyRequestClient.Listener listener = new KeyRequestClient.Listener() {
            @Override
            public void onSuccess(String url, Set<String> keys) {
                results.add("ok " + keys);
            }

            @Override
            public void onFailure(String url) {
                results.add("failed");
            }
        };
        String url = server.baseUrl() + "/keys";
        server.setResponse("/keys", 200, "[\"a\"]");
        new RequestTask(new KeyRequestClient(apiClient, url, listener)).run();
        server.setResponse("/keys", 200, "not json");
        new RequestTask(new KeyRequestClient(apiClient, url, listener)).run();
        server.setResponse("/keys", 500, "[]");
        new RequestTask(new KeyRequestClient(apiClient, url, listener)).run();
        server.stop();
        new RequestTask(new KeyRequestClient(apiClient, url, listener)).run();
        assertEquals("[ok [a], failed, failed, failed]", results.toString());

        try {
            new JsonResponseParser(apiClient, url, "").parseResponse(
                    new ByteArrayInputStream("not json".getBytes(StandardCharsets.UTF_8)));
            fail();
        } catch (IOException expected) {
        }
    }
}
