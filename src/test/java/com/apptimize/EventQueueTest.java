/*
 * Tests how events move from EventUploadQueue into EventDatabase and out to the server, plus the
 * maintenance tasks that prune the resource cache and flush trace writers. setUp builds the queue
 * over the event worker's storage, gives the analytics a fresh ConfigCache and starts a
 * ConfigServerStub. Work posted to the library's worker runs only when drainWorker idles the
 * Robolectric main looper, so each test drains before it asserts. awaitBackground and
 * backgroundDone are shared with ConfigDownloadTest, which uses them to wait for the start's
 * background task.
 */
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

// Event queue and upload, and maintenance tasks.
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
        WorkerHolder<EventStore> storage = InitAction.eventWorker(context);
        // The database behind the same worker the queue writes through, read directly to count
        // stored rows.
        database = (EventDatabase) storage.getDatabase();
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

    // Waits until the background pool has ended more than `done` tasks and runs none: the start's one
    // task there, CheckEnvironmentTask, has ended.
    static void awaitBackground(long done) throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) LibraryThreads.backgroundExecutor;
        // Both conditions are needed: a count above done shows a task finished after the snapshot,
        // and no active thread shows nothing else is still running. The loop has no timeout, so a
        // task that never ends hangs the test.
        while (pool.getCompletedTaskCount() <= done || pool.getActiveCount() > 0) {
            Thread.sleep(20);
        }
    }

    static long backgroundDone() {
        // Read this before starting the work, then pass it to awaitBackground afterwards.
        return ((ThreadPoolExecutor) LibraryThreads.backgroundExecutor).getCompletedTaskCount();
    }

    /**
     * Uploads events for one target with revision 3 and session 7 and returns the connection from
     * scheduler.upload. When the server is stopped, the return is null, as
     * failedUploadKeepsEventsPending checks.
     */
    private HttpURLConnection upload(List<JSONObject> events) throws Exception {
        UploadScheduler scheduler = new UploadScheduler(new ApiClient(null, new SecureRandom(), null, "key", analytics, null));
        Config target = ServerConfig.fromJson(new JSONObject("{\"revision\": 3, \"sessionId\": 7}"), analytics);
        return scheduler.upload(Collections.singletonList(target),
                new SessionRecord("app", "user", "{}", 0L, null, null, "device", true),
                new SessionTimes(new HashMap<Long, Long>(), new HashMap<Long, Long>(), 0L),
                new HashMap<String, Object>(), new HashMap<String, Object>(), 0L, events, null);
    }

    // Through the start: tracked events reach the queue; with a configuration naming an upload target
    // (handed to the manager by ProcessResponseTask), the batch of their changes uploads them in one go.
    @Test
    public void trackedEventsAreStoredAndUploadedToTheServer() throws Exception {
        // One upload target with session 7, which the uploaded body must carry.
        server.setConfig("{\"revision\": 1, \"uploadTargets\": [{\"revision\": 1, \"sessionId\": 7}]}");
        long done = backgroundDone();
        Apptimize.setup(context, "key-a3", new ApptimizeOptions().setServerUrl(server.baseUrl()));
        // Its failed download ends in a rollback, which must come before the handed configuration.
        awaitBackground(done);
        ExperimentManager manager = Apptimize.activeCore.getStore();
        ApiClient apiClient = manager.scheduler.apiClient;
        HttpURLConnection connection = apiClient.open(server.baseUrl());
        JSONObject config = apiClient.jsonReader.read(connection.getInputStream());
        try {
            new ProcessResponseTask(new ConfigFetcher(apiClient, manager, Apptimize.sdkState, Apptimize.platform),
                    config, connection, "h").run();
        } catch (NullPointerException stopped) {
            // StateManager's bridge is built from hidden method names: persisting the new state stops there.
        }
        // The processed configuration's snapshot on the worker, and the upload it schedules on the timer.
        drainWorker();
        // Blocks on a no-op submitted to the scheduler before the baseline upload count is read.
        LibraryThreads.scheduler.submit(new NoopTask(manager.scheduler.batches)).get();
        // Baseline of uploads already made through the start, so the check below looks only at the
        // new one.
        int uploads = server.uploads().size();
        Apptimize.track("first");
        Apptimize.track("second", 2.0);
        drainWorker();
        assertEquals(2, manager.eventQueue.countPending());

        // The timer's run of the waiting batch.
        for (Integer batch : manager.scheduler.batches.pendingBatches.keySet()) {
            new BatchFlushTask(manager.scheduler.batches, batch).run();
        }
        assertEquals(0, manager.eventQueue.countPending());
        // Exactly one new upload carries both events: they go together, not one request each.
        assertEquals(uploads + 1, server.uploads().size());
        JSONObject body = new JSONObject(server.uploads().get(uploads));
        assertEquals(7, body.getInt("session"));
        assertEquals(2, body.getJSONArray("events").length());
    }

    @Test
    public void immediateEventsAreStoredAndBatchedOnesBuffered() {
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("a", 1);
        queue.sendMapEvent("batched", attributes);
        queue.sendPayloadEvent("immediate", EventType.CUSTOM, attributes);
        drainWorker();

        // The map event sits in the buffer while the payload event is written to the database.
        // countPending adds both (1 + 1 = 2), and loadStoredEvents moves the buffered one out,
        // leaving the buffer at 0.
        assertEquals(1, database.openReadTransaction().count());
        assertEquals(1, queue.dbLock.pendingCount());
        assertEquals(2, queue.countPending());
        assertEquals(2, queue.loadStoredEvents().size());
        assertEquals(0, queue.dbLock.pendingCount());
    }

    @Test
    public void failedUploadKeepsEventsPending() throws Exception {
        queue.sendItem(new ExperimentRecord(5L, 1L, 2L));
        drainWorker();
        List<JSONObject> events = queue.loadStoredEvents();
        assertEquals(1, events.size());

        // With status 500 the upload reaches the stub but is not settled, so the event stays
        // pending.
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
        // While stopped, the clear sent next is not queued at all.
        queue.stop();
        queue.sendClear();
        drainWorker();
        assertEquals(0, queue.countPending());

        queue.start();
        queue.sendSnapshot();
        // dropSession moves the buffered snapshot into the database: the buffer ends at 0 and one
        // row is stored.
        queue.dropSession("user2");
        drainWorker();
        assertEquals(0, queue.dbLock.pendingCount());
        assertEquals(1, database.openReadTransaction().count());
    }

    @Test
    public void cacheUpdateKeepsOnlyNeededFiles() throws Exception {
        URI kept = new URI("http://127.0.0.1/a.png");
        // The cache is given one URI to keep. keyFor names that URI's file, so anything else in
        // the directory counts as stray.
        ResourceCache cache = new ResourceCache(context, Collections.singleton(kept));
        File dir = ResourceCache.getCacheDir(context);
        File keptFile = new File(dir, ResourceCache.keyFor(cache, kept));
        File stray = new File(dir, "stray");
        assertTrue(keptFile.createNewFile() && stray.createNewFile());

        new CacheUpdateTask(cache).run();
        // Deletion may finish after run returns, so the test polls for up to 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && stray.exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(stray.exists());
        assertTrue(keptFile.exists());
    }

    // A writer that counts its flushes.
    static final class FlushedWriter extends StringWriter {
        int flushes;

        @Override
        public void flush() {
            flushes++;
        }
    }

    // Trace lines written through TraceLog post FlushWritersTask: it flushes both writers.
    @Test
    public void traceLinesAreFlushedFromBothWriters() throws Exception {
        FlushedWriter user = new FlushedWriter();
        FlushedWriter timing = new FlushedWriter();
        TraceLog holder = new TraceLog(user, timing);
        // Installed as the static instance so the static log and trace calls reach these writers.
        // The finally block restores null so later tests do not write into them.
        TraceLog.instance = holder;
        try {
            TraceLog.log("user");
            TraceLog.trace("timing");
            // Polled for up to 2 s until the posted flush has cleared flushPending.
            for (int i = 0; i < 100 && holder.flushPending; i++) {
                Thread.sleep(20);
            }
        } finally {
            TraceLog.instance = null;
        }
        assertTrue(user.flushes > 0 && timing.flushes > 0);
        assertFalse(holder.flushPending);
        // Only the log line reaches the user writer, with a newline appended.
        assertEquals("user\n", user.toString());
    }
}
