package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.apptimize.stubs.ConfigServerStub;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

// J17 (event queue and upload) and J19 (maintenance tasks).
@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {
    private Context context;
    private Analytics analytics;
    private ConfigServerStub server;
    private EventUploadQueue queue;
    private EventDatabase database;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        TestSupport.clearDeviceSets(context);
        analytics = new Analytics(new ErrorHandler(), new Analytics.EventLog(), null);
        analytics.setConfig(new ConfigCache(context, analytics, true, false));
        database = new EventDatabase(new File(context.getFilesDir(), "events"));
        WorkerHolder<Connection> storage = new WorkerHolder<Connection>() {
            @Override
            public Connection create() {
                return database;
            }
        };
        queue = new EventUploadQueue(storage, new PropertyStore(), analytics.getClock(), new QueueRegistry(),
                analytics, new PendingEventBuffer(storage), null);
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.resetStart();
    }

    // Runs what was posted to the library's worker (the main looper).
    private void drainWorker() {
        ShadowLooper.idleMainLooper();
    }

    private HttpURLConnection upload(List<JSONObject> events) {
        UploadScheduler scheduler = new UploadScheduler(new ApiClient(null, new SecureRandom(), null, "key", analytics, null));
        Request target = new Request() {
            @Override
            public int getSessionId() {
                return 7;
            }

            @Override
            public int getRevision() {
                return 3;
            }

            @Override
            public List<Request> getUploadTargets() {
                return null;
            }
        };
        return scheduler.upload(Collections.singletonList(target),
                new PropertySource("app", "user", "{}", 0L, null, null, "device", true),
                new SessionTimes(new HashMap<Long, Long>(), new HashMap<Long, Long>(), 0L),
                new HashMap<String, Object>(), new HashMap<String, Object>(), 0L, events, null);
    }

    // Through the start: tracked events reach the queue; with a configuration naming an upload target
    // (handed to the manager by ProcessResponseTask), uploadData sends them to the stand-in.
    @Test
    public void trackedEventsAreStoredAndUploadedToTheServer() throws Exception {
        server.setConfig("{\"revision\": 1, \"uploadTargets\": [{\"revision\": 1, \"sessionId\": 7}]}");
        Apptimize.setup(context, "key-a3", new ApptimizeOptions().setServerUrl(server.baseUrl()));
        ExperimentManager manager = Apptimize.activeConfig.getStore();
        ApiClient apiClient = new ApiClient(null, new SecureRandom(), null, "key-a3", analytics, null);
        HttpURLConnection connection = apiClient.open(server.baseUrl());
        JSONObject config = apiClient.jsonReader.read(connection.getInputStream());
        try {
            new ProcessResponseTask(new ConfigFetcher(apiClient, manager, Apptimize.sdkState, Apptimize.platform),
                    config, connection, "h").run();
        } catch (NullPointerException stopped) {
            // StateManager's bridge is built from hidden method names: persisting the new state stops there.
        }
        Apptimize.track("first");
        Apptimize.track("second", 2.0);
        drainWorker();
        assertEquals(2, manager.eventQueue.countPending());
        assertTrue(manager.eventQueue.hasPendingEvents());

        manager.scheduler.scheduleUpload();
        for (int i = 0; i < 100 && manager.eventQueue.countPending() > 0; i++) {
            Thread.sleep(50);
        }

        assertEquals(0, manager.eventQueue.countPending());
        int sent = 0;
        for (String upload : server.uploads()) {
            JSONObject body = new JSONObject(upload);
            assertEquals(7, body.getInt("session"));
            sent += body.getJSONArray("events").length();
        }
        assertEquals(2, sent);
    }

    @Test
    public void immediateEventsAreStoredAndBatchedOnesBuffered() {
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("a", 1);
        queue.sendMapEvent("batched", attributes);
        queue.sendPayloadEvent("immediate", EventType.CUSTOM, attributes);
        drainWorker();

        assertEquals(1, database.getRequest().count());
        assertEquals(1, queue.dbLock.pendingCount());
        assertEquals(2, queue.countPending());
        assertEquals(2, queue.loadStoredEvents().size());
        assertEquals(0, queue.dbLock.pendingCount());
    }

    @Test
    public void failedUploadKeepsEventsPending() throws Exception {
        queue.sendItem(new Callback(5L, 1L, 2L));
        drainWorker();
        List<JSONObject> events = queue.loadStoredEvents();
        assertEquals(1, events.size());

        server.setStatus(500);
        queue.uploadEvents(events, upload(events));
        assertEquals(1, server.uploads().size());
        assertEquals(1, queue.countPending());

        // Server down: no connection, nothing to settle.
        server.stop();
        assertEquals(null, upload(events));
        assertEquals(1, queue.countPending());
    }

    @Test
    public void stoppedQueueTakesNoEventsAndDropSessionStoresTheBuffer() {
        queue.stop();
        queue.sendClear();
        drainWorker();
        assertEquals(0, queue.countPending());

        queue.start();
        queue.sendSnapshot();
        queue.dropSession("user2");
        drainWorker();
        assertEquals(0, queue.dbLock.pendingCount());
        assertEquals(1, database.getRequest().count());
    }

    @Test
    public void cacheCleanupKeepsOnlyNeededFiles() throws Exception {
        ResourceCache cache = new ResourceCache(context);
        URI kept = new URI("http://127.0.0.1/a.png");
        URI dropped = new URI("http://127.0.0.1/b.png");
        assertTrue(new File(ResourceCache.getCacheDir(context), ResourceCache.access$200(cache, kept)).createNewFile());
        assertTrue(new File(ResourceCache.getCacheDir(context), ResourceCache.access$200(cache, dropped)).createNewFile());
        File stray = new File(ResourceCache.getCacheDir(context), "stray");
        assertTrue(stray.createNewFile());

        new CacheCleanupTask(cache, new HashSet<URI>(Collections.singleton(kept))).run();

        assertTrue(new File(ResourceCache.getCacheDir(context), ResourceCache.access$200(cache, kept)).exists());
        assertFalse(new File(ResourceCache.getCacheDir(context), ResourceCache.access$200(cache, dropped)).exists());
        assertFalse(stray.exists());
    }

    // Trace lines written through ActivityListenerHolder post FlushWritersTask, which flushes both writers.
    @Test
    public void traceLinesAreFlushedFromBothWriters() throws Exception {
        final boolean[] flushed = new boolean[2];
        ActivityListenerHolder holder = new ActivityListenerHolder(new StringWriter() {
            @Override
            public void flush() {
                flushed[0] = true;
            }
        }, new StringWriter() {
            @Override
            public void flush() {
                flushed[1] = true;
            }
        });
        ActivityListenerHolder.instance = holder;
        try {
            ActivityListenerHolder.log("user");
            ActivityListenerHolder.trace("timing");
            for (int i = 0; i < 100 && !(flushed[0] && flushed[1] && !holder.flushPending); i++) {
                Thread.sleep(20);
            }
        } finally {
            ActivityListenerHolder.instance = null;
        }
        assertTrue(flushed[0] && flushed[1]);
        assertFalse(holder.flushPending);
        assertEquals("user\n", holder.primaryWriter.toString());
    }
}
