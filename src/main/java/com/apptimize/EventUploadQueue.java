/*
 * Turns analytics events into builders, stamps each with clock readings and a fresh property
 * snapshot, and passes it to the EventDispatcher created in the constructor. Each send method
 * picks a builder type and a DeliveryMode. dispatchTask then drops the builder if the dispatcher
 * is stopped, stamps it with current times, and schedules it through the overridable enqueueTask.
 * retryTask re-stamps a builder with its own stored times instead. loadStoredEvents and
 * countPending read the EventStore while holding the PendingEventBuffer monitor, and both first
 * pass through the executor's checkThread.
 */
package com.apptimize;

import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class EventUploadQueue
{
    static final String TAG;
    public static boolean debugMode;
    final EventChannel eventBus;
    final WorkerHolder storage;
    final Analytics environment;
    /**
     * Serves both as the monitor that guards store reads and as the buffer that is flushed or
     * counted with the store.
     */
    final PendingEventBuffer dbLock;
    final Analytics.Clock clock;
    /**
     * Built by CallbackBinder in the constructor; it stays null if the reflective method lookup
     * throws NoSuchMethodException.
     */
    PendingCallback pendingCallback;
    /**
     * Wall time minus elapsed time at construction, so adding it to an elapsed reading gives a
     * wall-clock estimate. For example, a wall reading of 1000500 and an elapsed reading of 500
     * give 1000000.
     */
    final long timeOffset;
    private final PropertyStore settings;
    private EventDispatcher uploader;
    private static final String[] lookupStrings;
    
    static {
        // Decoded once at class load; the rest of the class reads entries by index.
        lookupStrings = new String[] { decode(""), decode(""), decode("") };
        TAG = EventUploadQueue.class.getSimpleName();
        EventUploadQueue.debugMode = false;
    }
    
    // Characters are unmasked by XOR with a key that repeats every five positions.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0: {
                    mask = 76;
                    break;
                }
                case 1: {
                    mask = 77;
                    break;
                }
                case 2: {
                    mask = 80;
                    break;
                }
                case 3: {
                    mask = 22;
                    break;
                }
                default: {
                    mask = 26;
                    break;
                }
            }
            chars[index] = (char)(chars[index] ^ mask);
            ++index;
        }
        return new String(chars).intern();
    }
    
    public EventUploadQueue(final WorkerHolder storage, final PropertyStore settings, final Analytics.Clock clock, final QueueRegistry registry, final Analytics environment, final PendingEventBuffer dbLock, final EventChannel eventBus) {
        this.storage = storage;
        this.settings = settings;
        this.clock = clock;
        this.environment = environment;
        this.dbLock = dbLock;
        this.eventBus = eventBus;
        // Both readings come from the environment's clock, not from the clock parameter stored on
        // the line above.
        this.timeOffset = this.environment.getClock().wallTime() - this.environment.getClock().elapsedTime();
        try {
            // Binds two methods of this class, found by reflection, under names from
            // lookupStrings, with invocation going to the environment executor.
            this.pendingCallback = new CallbackBinder(this).bind(com.apptimize.EventUploadQueue.lookupStrings[2], EventUploadQueue.class.getDeclaredMethod("", Builder.class, DeliveryMode.class)).bind(com.apptimize.EventUploadQueue.lookupStrings[1], EventUploadQueue.class.getDeclaredMethod("", String.class)).build(environment.getExecutor());
        }
        catch (NoSuchMethodException ex) {
            ApptimizeLog.logForcedErrorWithThrowable(TAG, com.apptimize.EventUploadQueue.lookupStrings[0], ex);
        }
        // The dispatcher is created after every field is assigned, and the queue registers itself
        // last, so the registry receives a fully initialised instance.
        this.uploader = this.createDispatcher();
        registry.register(this);
    }
    
    /**
     * These lifecycle calls pass straight to the dispatcher and, unlike dispatchTask, do not check
     * whether it is stopped.
     */
    public void dropSession(final String userKey) {
        this.uploader.drop(userKey);
    }
    
    public void flush() {
        this.uploader.flush();
    }
    
    public void stop() {
        this.uploader.stop();
    }
    
    public void start() {
        this.uploader.start();
    }
    
    /**
     * Every send and retry reaches the dispatcher through this overridable hook; the default
     * schedules at once.
     */
    protected void enqueueTask(final Builder<?, ?> builder, final DeliveryMode mode) {
        this.scheduleTask(builder, mode);
    }
    
    /**
     * Payload events go out IMMEDIATE, while the plain map events below are BATCHED.
     */
    protected void sendPayloadEvent(final String name, final EventType payload, final Map<String, Object> map) {
        this.dispatchTask(PayloadEventBuilder.create().name(name).payload(payload).attributes(map), DeliveryMode.IMMEDIATE);
    }
    
    protected void sendMapEvent(final String name, final Map<String, Object> map) {
        this.dispatchTask(MapEventBuilder.create().name(name).attributes(map), DeliveryMode.BATCHED);
    }
    
    protected void sendItem(final ExperimentRecord callback) {
        this.dispatchTask(ItemEventBuilder.create().itemKey(callback.getTestId()).item(callback), DeliveryMode.IMMEDIATE);
    }
    
    protected void sendSnapshot() {
        this.dispatchTask(SnapshotEventBuilder.create(), DeliveryMode.BATCHED);
    }
    
    protected void sendClear() {
        this.dispatchTask(ClearEventBuilder.create(), DeliveryMode.IMMEDIATE);
    }
    
    /**
     * The sessionId argument is stored as the batch count.
     */
    protected void sendBatch(final int sessionId, final Set<Long> set, final List<ExperimentRecord> list) {
        this.dispatchTask(BatchEvent.create().count(sessionId).ids(set).items(list), DeliveryMode.IMMEDIATE);
    }
    
    protected void sendAcknowledged(final Set<Long> set, final List<ExperimentRecord> list) {
        // This builder also takes the current property snapshot as its state, separate from the
        // one attachSession sets later.
        this.dispatchTask(AcknowledgeEventBuilder.create().ids(set).items(list).state(this.settings.collect(PropertyScope.current())), DeliveryMode.IMMEDIATE);
    }
    
    protected void sendDelete(final List<ValueMap> list) {
        this.dispatchTask(DeleteEventBuilder.create().values(list), DeliveryMode.BATCHED);
    }
    
    /**
     * Empty hook for subclasses; nothing here calls it.
     */
    protected void onBatchStored(final List<ValueMap> list) {
    }
    
    /**
     * Passes the builder's own timeout and priority back in as wall and elapsed times, so a
     * retried event keeps its original timestamps while its properties are refreshed.
     */
    protected void retryTask(final Builder<?, ?> builder, final DeliveryMode mode) {
        if (this.uploader.isStopped()) {
            return;
        }
        this.stampTask(builder, builder.getTimeout(), builder.getPriority());
        this.enqueueTask(builder, mode);
    }
    
    protected List<JSONObject> loadStoredEvents() {
        this.environment.getExecutor().checkThread();
        // Disk access is allowed under StrictMode for the read, and the earlier policy is restored
        // in finally even if the read throws.
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            final EventStore connection = this.storage.getDatabase();
            synchronized (this.dbLock) {
                // Buffered events are flushed into the store first, so readAll also returns them.
                this.dbLock.flush();
                final StoreTransaction request = connection.openReadTransaction();
                try {
                    final List<JSONObject> events = request.readAll();
                    request.commit();
                    return events;
                }
                finally {
                    request.close();
                }
            }
        }
        finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
    
    protected boolean hasPendingEvents() {
        // Returns false without touching the store while the executor is not running, so
        // countPending's thread check is never reached then.
        return this.environment.getExecutor().isRunning() && this.countPending() != 0;
    }
    
    protected int countPending() {
        this.environment.getExecutor().checkThread();
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            final EventStore connection = this.storage.getDatabase();
            synchronized (this.dbLock) {
                final StoreTransaction request = connection.openReadTransaction();
                try {
                    // Without flushing, the total is stored rows plus buffered events; for
                    // example, 4 stored and 2 buffered give 6.
                    final int count = request.count() + this.dbLock.pendingCount();
                    request.commit();
                    return count;
                }
                finally {
                    request.close();
                }
            }
        }
        finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
    
    protected void uploadEvents(final List<JSONObject> list, final HttpURLConnection httpURLConnection) {
        this.uploader.upload(list, httpURLConnection);
    }
    
    private void scheduleTask(final Builder<?, ?> builder, final DeliveryMode mode) {
        this.uploader.schedule(builder, mode);
    }
    
    /**
     * While the dispatcher is stopped, new events are discarded silently rather than queued.
     */
    private void dispatchTask(final Builder<?, ?> builder, final DeliveryMode mode) {
        if (this.uploader.isStopped()) {
            return;
        }
        this.prepareTask(builder);
        this.enqueueTask(builder, mode);
    }
    
    private void prepareTask(final Builder<?, ?> builder) {
        this.stampTask(builder, this.environment.getClock().wallTime(), this.environment.getClock().elapsedTime());
    }
    
    private void stampTask(final Builder<?, ?> builder, final long wallTime, final long elapsedTime) {
        this.applyTimes(builder, wallTime, elapsedTime);
        this.attachSession(builder);
    }
    
    private void attachSession(final Builder<?, ?> builder) {
        // Properties are collected at stamping time for the current scope, so a retry picks up the
        // latest values.
        builder.setProperties(this.settings.collect(PropertyScope.current()));
    }
    
    /**
     * Wall time goes to the timeout, elapsed time to the priority, and the constant timeOffset to
     * the retries field of every builder.
     */
    private void applyTimes(final Builder<?, ?> builder, final long wallTime, final long elapsedTime) {
        builder.setTimeout(wallTime);
        builder.setPriority(elapsedTime);
        builder.setRetries(this.timeOffset);
    }
    
    private EventDispatcher createDispatcher() {
        return new EntryStore(this);
    }
}
