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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        // The config cache's device sets share the preference key "" (hidden); start without them.
        PreferenceStore.getInstance().getPreferences(context).edit().remove("").commit();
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
        server = new ConfigServerStub();
        server.start();
        ApiClient.setServerUrl(server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        ApiClient.setServerUrl(null);
    }

    // Waits until the worker has run what was posted before.
    private void drainWorker() throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        analytics.getExecutor().post(MainThread.DEFAULT, new Runnable() {
            @Override
            public void run() {
                latch.countDown();
            }
        });
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    private HttpURLConnection upload(List<JSONObject> events) {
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
        UploadScheduler scheduler = new UploadScheduler(
                new ApiClient(null, new java.security.SecureRandom(), null, "key", analytics, null));
        return scheduler.upload(Collections.singletonList(target),
                new PropertySource("app", "user", "{}", 0L, null, null, "device", true),
                new SessionTimes(new HashMap<Long, Long>(), new HashMap<Long, Long>(), 0L),
                new HashMap<String, Object>(), new HashMap<String, Object>(), 0L, events, null);
    }

    @Test
    public void storesEventsAndUploadsThemToTheServer() throws Exception {
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("a", 1);
        queue.sendMapEvent("batched", attributes);
        queue.sendPayloadEvent("immediate", EventType.CUSTOM, attributes);
        drainWorker();

        // IMMEDIATE is in the store, BATCHED still in the buffer.
        assertEquals(1, database.getRequest().count());
        assertEquals(1, queue.dbLock.pendingCount());
        assertEquals(2, queue.countPending());
        assertTrue(queue.hasPendingEvents());

        List<JSONObject> events = queue.loadStoredEvents();
        assertEquals(2, events.size());
        assertEquals(0, queue.dbLock.pendingCount());

        HttpURLConnection connection = upload(events);
        queue.uploadEvents(events, connection);

        assertEquals(1, server.uploads().size());
        JSONObject body = new JSONObject(server.uploads().get(0));
        assertEquals(2, body.getJSONArray("events").length());
        assertEquals(7, body.getInt("session"));
        assertEquals(0, queue.countPending());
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
    public void stoppedQueueTakesNoEventsAndDropSessionTagsNewEvents() throws Exception {
        queue.stop();
        queue.sendClear();
        drainWorker();
        assertEquals(0, queue.countPending());

        queue.start();
        queue.sendSnapshot();
        queue.dropSession("user2");
        queue.sendDelete(Collections.<ValueMap>emptyList());
        drainWorker();
        queue.loadStoredEvents();
        List<Record> records = database.load();
        assertEquals(2, records.size());
        assertEquals(null, records.get(0).metadata);
        assertEquals("user2", records.get(1).metadata);
    }

    @Test
    public void cacheCleanupKeepsOnlyNeededFiles() throws Exception {
        ResourceCache cache = new ResourceCache(context);
        URI kept = new URI("http://127.0.0.1/a.png");
        URI dropped = new URI("http://127.0.0.1/b.png");
        assertTrue(cache.fileFor(kept).createNewFile());
        assertTrue(cache.fileFor(dropped).createNewFile());
        File stray = new File(ResourceCache.getCacheDir(context), "stray");
        assertTrue(stray.createNewFile());

        new CacheCleanupTask(cache, new HashSet<URI>(Collections.singleton(kept))).run();

        assertTrue(cache.fileFor(kept).exists());
        assertFalse(cache.fileFor(dropped).exists());
        assertFalse(stray.exists());
    }

    @Test
    public void flushWritersFlushesBothWriters() {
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
        holder.flushPending = true;
        new FlushWritersTask(holder).run();
        assertTrue(flushed[0] && flushed[1]);
        assertFalse(holder.flushPending);
    }
}
