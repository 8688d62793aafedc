/*
 * Coordinates experiment evaluation and tracking for the SDK. It gathers attributes, feature
 * flags, tag sets, custom properties and SDK parameters into an EvalContext and hands it to a
 * StateManager, which resolves the session and snapshot; callbacks then persist enrollments, queue
 * upload records and notify listeners. The enrollment, event and metric entry points return early
 * once shutdown is set, change the stores under the instance lock, and then signal the
 * UploadScheduler. Listener callbacks are read under the lock and posted through
 * AppUtils.runOnMainThread after the lock is released. The cached test-info map is cleared
 * whenever enrollment or processing changes.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Interacts with Tests and test variants.
 */
public class ExperimentManager {
    /**
     * Log tag passed to the ApptimizeLog calls in this class.
     */
    static final String TAG = ExperimentManager.class.getSimpleName();

    /**
     * Table of 78 strings, used by index for log text, metadata keys, reflection names and the
     * bridge key, so valid indices run from 0 to 77; a new message needs a larger array.
     */
    private static final String[] strings = new String[78];

    static {
        // Runs once when the class loads, so every slot is filled before any constructor or static
        // accessor reads the table.
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decode("");
        }
    }

    // Reverses the XOR obfuscation applied to the string table.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key is chosen by position modulo 5, so the five keys repeat in a cycle; for
            // example, position 7 leaves remainder 2 and takes the third case.
            switch (index % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 70;
                    break;
            }
            // XOR with the same key is its own inverse, so running the same key cycle twice
            // returns the input characters.
            chars[index] = (char) (chars[index] ^ key);
        }
        // intern() returns one canonical instance for equal results, so equal table entries share
        // storage.
        return new String(chars).intern();
    }

    private final Context appContext;
    final EventUploadQueue eventQueue;
    final UploadScheduler scheduler;
    /**
     * Volatile so the early shutdown checks, several of which run before taking the lock, see a
     * value set by shutdown() on another thread.
     */
    volatile boolean isShutdown = false;
    private final boolean bridgeEnabled;
    List<DataListener> dataListeners = new CopyOnWriteArrayList<>();
    /**
     * Seeded from the constructor argument; dispatchExperimentsProcessed copies it under the lock,
     * so adding or removing a listener during dispatch does not affect the delivery in progress.
     */
    private List<Apptimize.OnExperimentsProcessedListener> experimentsProcessedListeners = new CopyOnWriteArrayList<>();

    /**
     * Copy-on-write, so notifyTestChanged and notifyEventListeners can iterate it outside the lock
     * while addEventListener appends; each append copies the backing array.
     */
    private List<TestEventListener> eventListeners = new CopyOnWriteArrayList<>();

    private Analytics environment;
    private Apptimize.OnExperimentRunListener experimentRunListener;
    private Apptimize.OnTestRunListener testRunListener;
    private Apptimize.OnTestEnrollmentChangedListener enrollmentListener;
    /**
     * Running total that changes only when the bridge channel is local; when it reaches zero,
     * adjustPendingCount calls experimentState.onSyncFailure.
     */
    private int pendingCount = 0;
    private SdkParametersManager sdkParams;

    final boolean sandbox;
    /**
     * Ids whose one-time enrollment bookkeeping has already run in this manager, and a false
     * return from add() is how repeats are detected; reloadExperiments clears it, so enrollments
     * are recorded again after each reload.
     */
    private final Set<Long> activeIds = new HashSet<>();
    /**
     * Forced participant ids passed to every resolve and session-update call; changed only under
     * the lock by the participant methods and written back into the stored session by updateState.
     */
    private final Set<Long> forcedIds;
    private BridgeInvoker bridgeInvoker;

    private final String appKey;
    private String userId;

    private final StateManager experimentState;

    private final SdkConfig sdkConfig;

    private final SerialExecutor executor;

    /**
     * Taken from the Analytics environment rather than the constructor argument;
     * refreshFromSession reads its forced ids.
     */
    private final StateStore stateStore;
    /**
     * Holds the current SessionRecord; updateState and refreshFromSession replace it with a copy
     * that carries new forced ids.
     */
    private final StateStore stateHolder;
    private final CustomPropertyStore customProperties;
    private final MetricsStore metricsStore;
    private final AttributeStore attributeStore;
    private final FeatureFlagStore featureFlags;
    private final TagStore tagStore;
    private final EnrollmentStore enrollmentStore;

    /**
     * The order of steps matters: fields are assigned first, then reflection handles and the
     * bridge invoker are set up, the interceptor chain and StateManager are built, the scheduler
     * and state listener are attached, forced ids are loaded, and refreshExperiments runs last
     * because it reads forcedIds and experimentState.
     */
    public ExperimentManager(
            StateStore stateHolder,
            EventUploadQueue eventQueue,
            CustomPropertyStore customProperties,
            MetricsStore metricsStore,
            AttributeStore attributeStore,
            FeatureFlagStore featureFlags,
            TagStore tagStore,
            EnrollmentStore enrollmentStore,
            Apptimize.OnExperimentRunListener experimentRunListener, Apptimize.OnTestRunListener testRunListener,
            Apptimize.OnTestEnrollmentChangedListener enrollmentListener,
            List<Apptimize.OnExperimentsProcessedListener> experimentsProcessedListeners,
            SdkConfig sdkConfig,
            String deviceId,
            String appKey,
            String userId,
            Map<String, Object> userAttributes,
            Map<String, Object> deviceAttributes,
            WorkerHolder executorService,
            WorkerHolder postExecutorService,
            Interceptor pipelineInterceptor,
            UploadScheduler scheduler,
            Context context,
            Analytics environment, SdkParametersManager sdkParams, boolean sandbox,
            boolean bridgeEnabled) {

        this.stateStore = environment.getStateStore();

        this.stateHolder = stateHolder;
        this.eventQueue = eventQueue;
        this.customProperties = customProperties;
        this.metricsStore = metricsStore;
        this.attributeStore = attributeStore;
        this.featureFlags = featureFlags;
        this.tagStore = tagStore;
        this.enrollmentStore = enrollmentStore;
        this.sdkConfig = sdkConfig;
        this.appKey = appKey;
        this.userId = userId;
        this.scheduler = scheduler;
        this.appContext = context;
        this.environment = environment;
        this.experimentRunListener = experimentRunListener;
        // A null listener list is accepted; otherwise its entries are copied into this manager's
        // own copy-on-write list.
        if (experimentsProcessedListeners != null) {
            this.experimentsProcessedListeners.addAll(experimentsProcessedListeners);
        }
        this.testRunListener = testRunListener;
        this.enrollmentListener = enrollmentListener;
        this.sandbox = sandbox;
        this.sdkParams = sdkParams;
        this.bridgeEnabled = bridgeEnabled;

        // trackEventAsync hands its tasks to this executor, which wraps the shared LibraryThreads
        // executor.
        executor = new SerialExecutor(LibraryThreads.executor);

        // Must run before any enrollment, because notifyExternalSdk returns at once while either
        // reflected handle is null.
        initReflection();
        try {
            // Registers a method taking Integer under a key from the string table; if the lookup
            // throws NoSuchMethodException, the error is logged and bridgeInvoker stays null.
            bridgeInvoker = new BridgeInvokerBuilder(this)
                    .register(strings[64], ExperimentManager.class.getDeclaredMethod("",
                            Integer.class)).build(environment.getBridgeChannel());
        } catch (NoSuchMethodException e) {
            ApptimizeLog.logForcedErrorWithThrowable(TAG, strings[62], e);
        }

        // Add the tag set tester.
        tagStore.addTester(new TagSetTester(this));

        // Interceptors are listed in a fixed order (tracing, then the tag store's, then the
        // caller's pipeline) and passed to the StateManager in that order.
        List<Interceptor> interceptors = new ArrayList<>();
        interceptors.add(new TracingInterceptor(sdkParams));
        interceptors.add(tagStore.getInterceptor());
        interceptors.add(pipelineInterceptor);
        experimentState = new StateManager(stateHolder, executorService, postExecutorService, interceptors, this, sdkParams, featureFlags, appKey, userId,
                deviceId, environment, tagStore.getTagResolver());
        scheduler.attach(this);

        // The listener wraps this manager, so state changes reported by the StateManager can call
        // back into it.
        experimentState.addListener(new ExperimentStateListener(this));

        // Forced ids come from the stored session when one exists; otherwise an empty set is used
        // and the restored ids are logged only in the first case.
        SessionRecord currentState = stateHolder.get();
        if (currentState != null) {
            forcedIds = currentState.getForcedIds();
            ApptimizeLog.logForcedInfo(TAG, strings[63] + forcedIds.toString());
        } else {
            forcedIds = new HashSet<>();
        }

        // Initial resolution merges the constructor's user and device attributes into the
        // attribute store and resolves state with the forced ids just loaded.
        refreshExperiments(userAttributes, deviceAttributes);
    }

    /**
     * A null snapshot means nothing has been resolved yet, so no listener is told; otherwise every
     * enrolled experiment is reported as unenrolled with reason CUSTOMER_USER_ID_CHANGED.
     */
    private void unenrollAll(StateSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        List<Experiment> experiments = snapshot.getExperiments(snapshot.getEnrolledIds());
        for (Experiment ex : experiments) {
            notifyUnenrolled(ex, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
        }
    }

    private void swapSnapshots(StateSnapshot oldSnapshot, StateSnapshot newSnapshot) {
        // Compares the two snapshots and reports the differences to a SnapshotChangeHandler bound
        // to this manager; setUserId passes null as the old snapshot.
        StateSnapshot.compare(oldSnapshot, newSnapshot, new SnapshotChangeHandler(this));
    }

    synchronized void refreshExperiments(Map<String, Object> newUserAttributes,
            Map<String, Object> newDeviceAttributes) {
        // Uses RefreshCallback as the completion step; reloadOnChange uses
        // AcknowledgeExperimentsTask instead.
        refreshExperimentsWithCallback(newUserAttributes, newDeviceAttributes,
                new RefreshCallback(this));
    }

    private synchronized void refreshExperimentsWithCallback(
            Map<String, Object> newUserAttributes,
            Map<String, Object> newDeviceAttributes,
            BaseRunnable callback) {
        // The non-short-circuit | makes both putAll calls run every time; with || a true result
        // for the user map would skip storing the device attributes. changed is true if either map
        // changed the store.
        boolean changed = attributeStore.putAll(AttributeType.USER,
                newUserAttributes)
                | attributeStore.putAll(AttributeType.DEVICE,
                newDeviceAttributes);

        // Timers are captured before resolution and passed, with the changed flag, to
        // ResolveCallback so that later steps work from the pre-resolution times.
        SessionTimes oldDurations = metricsStore.snapshotTimes();

        // Resolution uses the current forced ids and a fresh EvalContext built after the
        // attributes were merged.
        experimentState.resolveState(oldDurations, forcedIds, buildSnapshot(),
                new ResolveCallback(this, changed, oldDurations, callback));
    }

    private synchronized void persistExperiments(final boolean didRefresh,
            final SessionTimes oldDurations) {
        // Writes the snapshot's enrollments, acknowledges tracked ids after a refresh, and
        // schedules an upload when there is unsent data.
        ApptimizeLog.logDebug(TAG, strings[76]);
        StateSnapshot snapshot = getCurrentSnapshot();

        if (snapshot != null) {
            // Skipped while there is no snapshot, so the enrollment store is never updated from
            // null.
            enrollmentStore.update(snapshot);
        }

        if (didRefresh) {
            // One record per tracked id; buildExperimentRecord fills in -1 generation and variant
            // for ids missing from the session.
            List<ExperimentRecord> resetCallbacks = new LinkedList<>();

            for (Long experimentId : getActiveIds()) {
                resetCallbacks.add(buildExperimentRecord(experimentId));
            }

            eventQueue.sendAcknowledged(getActiveIds(), resetCallbacks);
        }

        // Schedules an upload when timer data is newer than the last upload or events are queued;
        // for example, a latest time of 5000 against a last upload of 4000 schedules one.
        if (oldDurations.getLatestTime() > metricsStore.getLastUploadTime()
                || eventQueue.hasPendingEvents()) {
            scheduler.scheduleUpload();
        }
    }

    synchronized void trackEvent(ServerConfig parser, String eventName, String value, boolean logNotifications) {
        // Returns quietly after shutdown; unlike trackEventWithCallback, no callback is given to
        // the state manager.
        if (isShutdown) {
            return;
        }
        experimentState.updateSession(parser, eventName, value, logNotifications,
                metricsStore.snapshotTimes(), forcedIds, buildSnapshot(), null);
    }

    void trackEventAsync(final ServerConfig parser, final String eventName, final String value,
                         final boolean logNotifications) {
        // The arguments are captured in a TrackEventTask, so the caller returns without taking the
        // instance lock.
        executor.execute(new TrackEventTask(this, parser, eventName, value, logNotifications));
    }

    public synchronized void trackEventWithCallback(ServerConfig parser, String eventName, String value,
            BaseRunnable callback) {
        if (isShutdown) {
            return;
        }
        // Queues the session update with the caller's callback, whereas trackEvent applies it with
        // a null callback.
        experimentState.queueSession(parser, eventName, value, metricsStore.snapshotTimes(), forcedIds,
                buildSnapshot(), callback);
    }

    public synchronized void processEvent(ServerConfig event) {
        if (isShutdown) {
            return;
        }
        // Commits the given config to the state manager; resetExperiments is the rollback
        // counterpart.
        experimentState.commit(event);
    }

    public synchronized void resetExperiments() {
        if (isShutdown) {
            return;
        }
        experimentState.rollback();
    }

    private synchronized void reloadExperiments(final boolean didRefresh,
            final SessionTimes oldDurations) {
        // Clearing first means later enrollExperiment and enrollByKey calls run their one-time
        // bookkeeping again for every id.
        activeIds.clear();

        List<ExperimentRecord> resetCallbacks = new LinkedList<>();

        for (Long experimentId : getActiveIds()) {
            resetCallbacks.add(buildExperimentRecord(experimentId));
        }

        // After a refresh the batch is tagged with -1; otherwise it carries the current session's
        // id, read from getCurrentState().
        if (didRefresh) {
            eventQueue.sendBatch(-1, getActiveIds(), resetCallbacks);
        } else {
            int currentSessionId = getCurrentState().getConfig().getSessionId();
            eventQueue.sendBatch(currentSessionId, getActiveIds(), resetCallbacks);
        }

        // Enrollment store and timers are brought back in line with the new snapshot and the
        // pre-resolution durations.
        enrollmentStore.update(getCurrentSnapshot());

        metricsStore.restoreTimers(oldDurations.getStartTimes(), oldDurations.getDurations());

        Map<String, Object> configAttributes;
        try {
            // If reading the config attributes throws a RuntimeException, the error is logged and
            // an empty map is used, so the reload continues.
            configAttributes = sdkConfig.getAttributes();
        } catch (RuntimeException e) {
            ApptimizeLog.logErrorWithThrowable(TAG, strings[75], e);
            configAttributes = new HashMap<>();
        }

        // Config attributes that change the store trigger a second acknowledgement built from the
        // same records.
        if (attributeStore.putAll(AttributeType.CONFIG,
                configAttributes)) {
            eventQueue.sendAcknowledged(getActiveIds(), resetCallbacks);
        }

        // Ends by signalling the scheduler, starting the async task, and notifying the processed
        // listeners, in that order.
        scheduler.onDataChanged();

        submitAsync();
        dispatchExperimentsProcessed();
    }

    final synchronized void submitAsync() {
        // Submits AsyncSubmitTask to the background executor and returns without waiting for it.
        LibraryThreads.backgroundExecutor.submit(new AsyncSubmitTask(this));
    }

    final void dispatchExperimentsProcessed() {
        List<Apptimize.OnExperimentsProcessedListener> listeners;
        // The cache is cleared and the listener list copied under the lock; the notifier is posted
        // after the lock is released.
        synchronized (this) {
            ApptimizeLog.logVerbose(TAG, strings[61]);
            testInfoCache = null;
            listeners = new LinkedList<>(experimentsProcessedListeners);
        }
        AppUtils.runOnMainThread(new ExperimentsProcessedNotifier(this, listeners));
    }

    /**
     * Reads the listener under the lock, builds the test info outside it, and posts the
     * notification only when a listener is set.
     */
    private void notifyUnenrolled(Experiment exp, Apptimize.UnenrollmentReason reason) {
        Apptimize.OnTestEnrollmentChangedListener enrollmentListener;
        synchronized (this) {
            ApptimizeLog.logVerbose(TAG, strings[21]);
            testInfoCache = null;
            enrollmentListener = this.enrollmentListener;
        }
        if (enrollmentListener != null) {
            final ApptimizeTestInfo testInfo =  toTestInfo(exp);
            AppUtils.runOnMainThread(new UnenrollmentNotifier(
                                             this, enrollmentListener, testInfo, reason));
        }
    }

    /**
     * Same pattern as notifyUnenrolled, but posts an EnrollmentNotifier with no reason.
     */
    private void notifyEnrolled(final Experiment exp) {
        Apptimize.OnTestEnrollmentChangedListener enrollmentListener;
        synchronized (this) {
            ApptimizeLog.logVerbose(TAG, strings[30]);
            testInfoCache = null;
            enrollmentListener = this.enrollmentListener;
        }
        if (enrollmentListener != null) {
            final ApptimizeTestInfo testInfo =  toTestInfo(exp);
            AppUtils.runOnMainThread(new EnrollmentNotifier(
                                           this, enrollmentListener, testInfo));
        }
    }

    /**
     * Create a bundle of the pieces that make up the evaluation context.
     */
    final synchronized EvalContext buildSnapshot() {
        // Session id stays 0 when there is no current session, so a context can be built before
        // the first resolution.
        int sessionId = 0;
        if (getCurrentState() != null) {
            sessionId = getCurrentState().getConfig().getSessionId();
        }
        // Bundles config, user attributes, device attributes, flags, custom properties, tag sets,
        // SDK parameter values and session id, read under the same lock.
        return new EvalContext(
                this.sdkConfig,
                getUserAttributes(),
                getDeviceAttributes(),
                getFeatureFlags(),
                getCustomProperties(),
                getTagSets(),
                this.sdkParams.getValues(),
                sessionId);
    }

    /**
     * The forced set is changed under the lock, then state is re-resolved with empty attribute
     * maps so only the forced set differs, and updateState stores the new set in the session
     * record.
     */
    public void addParticipant(Long id) {
        if (isShutdown) {
            return;
        }
        synchronized (this) {
            forcedIds.add(id);
        }
        refreshExperiments(Collections.<String, Object>emptyMap(),
                           Collections.<String, Object>emptyMap());
        updateState();
    }

    /**
     * Mirrors addParticipant, removing the id before re-resolving and storing the set.
     */
    public void removeParticipant(Long id) {
        if (isShutdown) {
            return;
        }
        synchronized (this) {
            forcedIds.remove(id);
        }
        refreshExperiments(Collections.<String, Object>emptyMap(),
                           Collections.<String, Object>emptyMap());
        updateState();
    }

    /**
     * Empties the forced set, then re-resolves and stores the set as addParticipant does.
     */
    public void clearParticipants() {
        if (isShutdown) {
            return;
        }
        synchronized (this) {
            forcedIds.clear();
        }
        refreshExperiments(Collections.<String, Object>emptyMap(),
                           Collections.<String, Object>emptyMap());
        updateState();
    }

    public synchronized void addDataListener(DataListener listener) {
        dataListeners.add(listener);
    }

    public synchronized void addEventListener(TestEventListener listener) {
        eventListeners.add(listener);
    }

    /**
     * Replaces the stored session with a copy carrying the in-memory forced ids; with no session,
     * an error is logged and nothing is stored.
     */
    public synchronized void updateState() {
        if (isShutdown) {
            return;
        }
        SessionRecord currentState = stateHolder.get();
        if (currentState == null) {
            ApptimizeLog.logError(TAG, strings[1]);
            return;
        }
        SessionRecord newState = currentState.copyWith(this.forcedIds);
        stateHolder.set(newState);
    }

    /**
     * Like updateState, but takes the forced ids from stateStore and leaves the in-memory
     * forcedIds set unchanged.
     */
    public synchronized void refreshFromSession() {
        if (isShutdown) {
            return;
        }
        SessionRecord currentState = stateHolder.get();
        if (currentState == null) {
            ApptimizeLog.logError(TAG, strings[77]);
            return;
        }
        SessionRecord newState = currentState.copyWith(stateStore.getForcedIds());
        stateHolder.set(newState);
    }

    /**
     * Null when no session has been stored yet.
     */
    public synchronized Long getLastSyncTime() {
        SessionRecord currentState = stateHolder.get();
        if (currentState != null) {
            return currentState.getLastSyncTime();
        }
        return null;
    }

    /**
     * Off the local process, the delta is forwarded through the bridge invoker and the local count
     * stays unchanged. Locally, deltas add up and zero triggers onSyncFailure; for example, +1,
     * +1, -1, -1 reaches zero on the last call, while a lone -1 from zero gives -1 and triggers
     * nothing.
     */
    void adjustPendingCount(Integer delta) {
        ApptimizeLog.logLocalDebug(TAG, strings[24]
                + delta);

        // Outside the local process the change is forwarded over the bridge.
        if (!environment.getBridgeChannel().isLocal()) {
            bridgeInvoker.invoke(strings[22], delta);
            return;
        }

        pendingCount += delta;

        ApptimizeLog.logLocalDebug(TAG, strings[23] + pendingCount);

        if (pendingCount == 0) {
            synchronized (this) {
                experimentState.onSyncFailure();
            }
        }
    }

    public void registerCallbacks(LifecycleRegistrar listener) {
        // Registers an ActivityLifecycleListener that wraps this manager.
        listener.addReceiver(new ActivityLifecycleListener(this));
    }

    public void updateAttributes(List<ValueMap> attributes) {
        if (isShutdown) {
            return;
        }

        // Ignored after shutdown; otherwise passes the maps straight to the event queue.
        eventQueue.sendDelete(attributes);
    }

    public void addAttributes(List<ValueMap> attributes) {
        if (isShutdown) {
            return;
        }

        // Ignored after shutdown; otherwise the queue is told the maps were stored.
        eventQueue.onBatchStored(attributes);
    }

    /**
     * Get a variable value.
     */
    public ValueResult getVariable(String name) {
        // Feature variables are checked before plain variables, and a feature value returns
        // without logging. The test id found under the lock is reported in the finally block after
        // the lock is released, so listeners hear of it even when no value exists; a missing
        // snapshot leaves testId null and sends no notification.
        if (isShutdown) {
            return null;
        }

        Long testId = null;

        try {
            synchronized (this) {
                StateSnapshot currentSnapshot = getCurrentSnapshot();

                if (currentSnapshot != null) {
                    testId = currentSnapshot.getTestIds().get(name);
                    ValueResult result = currentSnapshot.getFeatureVariables().get(name);

                    if (result != null) {
                        return result;
                    }

                    result = currentSnapshot.getVariables().get(name);

                    if (result != null) {
                        if (result instanceof StringResult) {
                            // Logs a hash of the name rather than the name itself, with different
                            // text for string results.
                            ApptimizeLog
                                    .logForcedDebug(TAG, strings[11]
                                            + ResultItem.hash(name)
                                            + strings[10]);
                        } else {
                            ApptimizeLog
                                    .logForcedDebug(TAG, strings[9] + ResultItem
                                            .hash(name) + strings[8]);
                        }
                    }

                    return result;
                } else {
                    return null;
                }
            }
        } finally {
            if (testId != null) {
                notifyTestChanged(testId);
            }
        }
    }

    /**
     * Tells the event listeners that a test was touched.
     *
     * @param testId The test id.
     */
    private void notifyTestChanged(long testId) {
        // Called outside the lock by getVariable and enrollExperiment; the copy-on-write list
        // keeps the loop stable while listeners are added.
        for (TestEventListener listener : eventListeners) {
            listener.onTestChanged(testId);
        }
    }

    /**
     * Called when an event is recorded.
     */
    private void notifyEventListeners(String eventName, EventType type, Map<String, Object> attributes) {
        // Called before the lock by trackEventWithType and recordEvent, but inside it by
        // recordMetric, incrementMetric and setMetric.
        for (TestEventListener listener : eventListeners) {
            listener.onEvent(eventName, type, attributes);
        }
    }

    /*
     * Record a enrollment (experiment run or ABTest run)
     */
    private void notifyRunListeners(Long id, boolean newEnrollment) {
        // Listeners and the experiment are read under the lock; only a ServerConfig session yields
        // an experiment, and the external SDK is told only about new enrollments, while the lock
        // is still held.
        Apptimize.OnExperimentRunListener experimentRunListener;
        Apptimize.OnTestRunListener testRunListener;
        final Experiment exp;
        synchronized (this) {
            StateSnapshot currentSnapshot = getCurrentSnapshot();
            if (currentSnapshot == null) {
                return;
            }
            experimentRunListener = this.experimentRunListener;
            testRunListener = this.testRunListener;
            Config request = currentSnapshot.getSession().getConfig();
            if (request instanceof ServerConfig) {
                exp = ((ServerConfig) request).getExperiment(id);
                if (newEnrollment) {
                    notifyExternalSdk(exp);
                }
            } else {
                exp = null;
            }
        }
        // Returns when the id is missing or the session is not a ServerConfig; each listener set
        // at that point gets its own notifier posted to the main thread.
        if (exp == null) {
            return;
        }
        DebugTrace.trace(strings[66] + newEnrollment + strings[68] + (
                experimentRunListener != null ? strings[65] : strings[67]) + " "
                + exp.getTestId() + "" + exp.getTestName() + "" + exp.getVariantName());
        if (experimentRunListener != null) {
            AppUtils.runOnMainThread(
                    new ExperimentRunNotifier(this, experimentRunListener, exp, newEnrollment));
        }
        if (testRunListener != null) {
            final ApptimizeTestInfo testInfo =  toTestInfo(exp);
            AppUtils.runOnMainThread(
                    new NotifyTestRunTask(this, testRunListener, testInfo, newEnrollment));
        }
    }

    /**
     * Enrolls the user in the named test when it is a feature flag test.
     *
     * @param testName The name of the test to enroll the user in.
     */
    public synchronized void enrollByKey(String testName) {
        if (isShutdown) {
            return;
        }
        ApptimizeLog.logVerbose(TAG, strings[58]);
        // Cleared before any early return, so a lookup for an unknown name still drops the cache.
        testInfoCache = null;
        StateSnapshot currentSnapshot = getCurrentSnapshot();

        if (currentSnapshot == null) {
            return;
        }

        Long testId = currentSnapshot.getTestIds().get(testName);
        if (testId == null) {
            return;
        }

        Experiment exp = findExperiment(testId);
        if (exp == null) {
            return;
        }

        // Handle possible feature flag
        if (currentSnapshot.getFeatureVariables().containsKey(testName)) {
            boolean enrolled = enrollmentStore.enroll(testId, exp.getVariantIndex());
            notifyRunListeners(testId, enrolled);

            if (activeIds.add(testId)) {
                if (DebugTrace.sink != null) {
                    DebugTrace.trace(strings[59] + testId + ""
                            + exp.getTestName() + "" + exp.getVariantName());

                }
                metricsStore.recordEnrollment(testId);
                eventQueue.sendItem(buildExperimentRecord(testId));
                recordVariantCount(testId);
                scheduler.onDataChanged();
            }
        }
    }

    /**
     * Prefers the state manager's current session and falls back to the snapshot's session;
     * returns null when neither exists or the config is not a ServerConfig.
     */
    private Experiment findExperiment(long id) {
        SessionRecord experiment = experimentState.getCurrentSession();
        if (experiment == null) {
            experiment = getCurrentSnapshot().getSession();
            if (experiment == null) {
                return null;
            }
        }
        Config request = experiment.getConfig();
        if (!(request instanceof ServerConfig)) {
            return null;
        }
        ServerConfig parser = (ServerConfig) request;
        return parser.getExperiment(id);
    }

    ExperimentRecord buildExperimentRecord(long id) {
        Experiment exp = findExperiment(id);
        if (exp == null) {
            // Always returns a record; an id missing from the session gets -1 for both generation
            // and variant index.
            return new ExperimentRecord(id, -1L, -1L);
        }

        return new ExperimentRecord(exp.getTestId(), exp.getGeneration(), exp.getVariantIndex());
    }

    /**
     * Stores the variant index under two VARIANT_COUNT keys, both written when either is missing.
     * Keys are plain concatenations; for example, test id 12 with generation 3 gives "123". An
     * index of -1 records nothing.
     */
    private void recordVariantCount(long id) {
        Experiment exp = findExperiment(id);

        if (exp == null) {
            return;
        }

        if (exp.getVariantIndex() == -1) {
            return;
        }

        String genericVariantCount = id + "" + exp.getGeneration();
        String specificVariantCount =
                exp.getVariantId() + "" + exp.getGeneration();

        if (attributeStore.get(AttributeType.VARIANT_COUNT,
                genericVariantCount) == null ||
                attributeStore.get(AttributeType.VARIANT_COUNT,
                        specificVariantCount) == null) {
            ApptimizeLog.logForcedVerbose(TAG, strings[56] +
                    genericVariantCount + strings[55] + specificVariantCount + strings[54]
                    + String
                    .valueOf(exp.getVariantIndex()));

            // setAttribute goes through addAttributesOfType, which skips the reload for
            // VARIANT_COUNT, so these writes do not re-resolve experiments.
            setAttribute(AttributeType.VARIANT_COUNT, genericVariantCount,
                    new Integer(exp.getVariantIndex()));
            setAttribute(AttributeType.VARIANT_COUNT, specificVariantCount,
                    new Integer(exp.getVariantIndex()));
        } else {
            ApptimizeLog.logForcedVerbose(TAG, strings[57]);
        }
    }

    /**
     * The work is split into two locked sections. The first uses activeIds.add to catch repeats: a
     * repeat that is still tracked only re-notifies the run listeners with false. The second
     * always records the enrollment metric, but sends the record, asks the enrollment store
     * whether this is new, and counts variants only for ids the state manager tracks.
     * notifyTestChanged runs in finally, outside the lock, even when a step throws.
     */
    public void enrollExperiment(final long testId) {
        if (isShutdown) {
            DebugLog.log(strings[26] + testId);
            return;
        }

        DebugLog.log(strings[29] + testId);
        synchronized (this) {
            if (!activeIds.add(testId)) {
                DebugLog.logWithValue(strings[27], testId);
                if (getActiveIds().contains(testId)) {
                    DebugLog.logWithValue(strings[25], testId);
                    notifyRunListeners(testId, false);
                }
                return;
            }
        }
        try {
            synchronized (this) {

                metricsStore.recordEnrollment(testId);

                if (getActiveIds().contains(testId)) {
                    DebugLog.logWithValue(strings[28], testId);
                    eventQueue.sendItem(buildExperimentRecord(testId));

                    boolean newEnrollment;
                    Experiment exp = findExperiment(testId);
                    if (exp == null) {
                        newEnrollment = false;
                    } else {
                        // An id missing from the session counts as not new, and the enrollment
                        // store is not touched.
                        newEnrollment = enrollmentStore.enroll(testId, exp.getVariantIndex());
                    }
                    testInfoCache = null;

                    notifyRunListeners(testId, newEnrollment);
                    recordVariantCount(testId);
                }

                scheduler.onDataChanged();
            }
        } finally {
            notifyTestChanged(testId);
        }
    }

    public void recordMetric(String eventName, double value) {
        if (isShutdown) {
            return;
        }
        synchronized (this) {
            // The metric grows by value and the same value travels in the event metadata under a
            // key from the string table.
            metricsStore.incrementMetric(eventName, value);
            Map<String, Object> metadata = new HashMap<>();
            metadata.put(strings[0], value);
            eventQueue.sendPayloadEvent(eventName,
                    EventType.CUSTOM, metadata);
            notifyEventListeners(eventName, EventType.CUSTOM, metadata);
            scheduler.onDataChanged();
        }
    }

    public void incrementMetric(String eventName) {
        if (isShutdown) {
            return;
        }
        synchronized (this) {
            // Counts one occurrence and sends empty metadata, unlike recordMetric.
            metricsStore.incrementMetric(eventName, 1.0);
            Map<String, Object> metadata = new HashMap<>();
            eventQueue.sendPayloadEvent(eventName,
                    EventType.CUSTOM, metadata);
            notifyEventListeners(eventName, EventType.CUSTOM, metadata);
            scheduler.onDataChanged();
        }
    }

    public void trackEventWithType(String eventName, EventType eventType,
            Map<String, Object> metadata) {
        if (isShutdown) {
            return;
        }
        // The trace is built only when a sink is set, and it runs before the null check so a null
        // name is traced with a placeholder.
        if (DebugTrace.sink != null) {
            DebugTrace.trace(strings[15] +
                    "" + eventType + strings[13] +
                    ((null == eventName)
                            ? strings[12]
                            : eventName) + "");
        }

        // Throws only after the trace, and before any listener or store sees the event.
        if (null == eventName) {
            throw new NullPointerException(strings[14]);
        }

        notifyEventListeners(eventName, eventType, metadata);

        synchronized (this) {
            // SYSTEM and INTERNAL events are queued but never counted; other types count under the
            // type's V3 prefix plus the derived name.
            if (eventType != EventType.SYSTEM &&
                    eventType != EventType.INTERNAL) {
                metricsStore.incrementMetric(
                        eventType.getV3Prefix() +
                                buildEventName(
                                        eventName,
                                        eventType,
                                        metadata),
                        1.0);
            }

            eventQueue.sendPayloadEvent(eventName, eventType,
                    metadata);
            scheduler.onDataChanged();
        }
    }

    /**
     * Only SCREEN and INTERACTION names are rebuilt from metadata; every other type returns
     * eventName unchanged. Up to three metadata values are joined, and a separator is added only
     * when the name is already non-empty; the middle value depends on which of two metadata values
     * matches a table string. Missing keys skip their part, so the result can be empty.
     */
    private static String buildEventName(String eventName, EventType eventType,
                                         Map<String, Object> metadata) {
        if (eventType == EventType.SCREEN ||
                eventType == EventType.INTERACTION) {
            String name = "";

            if (metadata.containsKey(strings[47])) {
                name += metadata.get(strings[38]);
            }

            if (strings[52].equals(metadata.get(strings[50]))) {
                if (metadata.containsKey(strings[41])) {
                    if (name.length() > 0) {
                        name += strings[53];
                    }
                    name += metadata.get(strings[51]);
                }
            } else if (strings[39].equals(metadata.get(strings[43]))) {
                if (metadata.containsKey(strings[48])) {
                    if (name.length() > 0) {
                        name += strings[49];
                    }
                    name += metadata.get(strings[40]);
                }
            }

            // The last part gets a separator when earlier parts exist; otherwise it stands alone.
            if (metadata.containsKey(strings[44])) {
                if (name.length() > 0) {
                    name += strings[42] +
                            metadata.get(strings[45]) + "";
                } else {
                    name += metadata.get(strings[46]);
                }
            }

            return name;
        }
        return eventName;
    }

    public void trackWithAttributes(String name, Map<String, Object> attributes) {
        if (isShutdown) {
            return;
        }

        synchronized (this) {
            // Queued as a map event without a metric or listener notification.
            eventQueue.sendMapEvent(name, attributes);
            scheduler.onDataChanged();
        }
    }

    public void recordEvent(String eventName) {
        if (isShutdown) {
            return;
        }
        Map<String, Object> metadata = new HashMap<>();

        // Listeners are told before the lock is taken, then the metric and event are recorded
        // under it.
        notifyEventListeners(eventName, EventType.CUSTOM, metadata);

        synchronized (this) {
            metricsStore.incrementMetric(eventName, 1.0);

            eventQueue.sendPayloadEvent(eventName,
                    EventType.CUSTOM, metadata);
            scheduler.onDataChanged();
        }
    }

    public void setMetric(String eventName, double value) {
        if (isShutdown) {
            return;
        }

        synchronized (this) {
            // Overwrites the metric with value instead of adding to it, and sends value in the
            // metadata.
            metricsStore.setMetric(eventName, value);

            Map<String, Object> metadata = new HashMap<>();
            metadata.put(strings[37], value);

            eventQueue.sendPayloadEvent(eventName,
                    EventType.CUSTOM, metadata);

            notifyEventListeners(eventName, EventType.CUSTOM, metadata);

            scheduler.onDataChanged();
        }
    }

    public void uploadData() {
        if (isShutdown) {
            return;
        }

        SessionRecord experiment;
        SessionTimes oldDurations;
        Map<String, Object> userAttributes;
        Map<String, Object> deviceAttributes;
        long lastSyncTime;
        List<JSONObject> valueMaps;
        List<Config> requests;

        // Everything needed for the upload is gathered under the lock, while the network call
        // below runs without it so other calls are not blocked. Nothing is sent when there is no
        // session or the config has no upload targets.
        synchronized (this) {
            experiment = experimentState.getCurrentSession();
            if (experiment == null) {
                ApptimizeLog.logInfo(TAG, strings[36]);
                return;
            }

            oldDurations = metricsStore.snapshotTimes();
            userAttributes = attributeStore.getStoredAttributes();
            deviceAttributes = attributeStore.getAllAttributes();
            lastSyncTime = metricsStore.getLastUploadTime();
            valueMaps = eventQueue.loadStoredEvents();
            requests = experiment.getConfig().getUploadTargets();

            if (requests == null || requests.size() == 0) {
                ApptimizeLog.logInfo(TAG, strings[35]);
                return;
            }
        }

        HttpURLConnection connection = scheduler
                .upload(requests, experiment, oldDurations, userAttributes, deviceAttributes, lastSyncTime,
                        valueMaps, getCurrentSnapshot());

        // A null connection leaves the metric times and stored events uncommitted.
        if (connection == null) {
            return;
        }

        // Commits the timers taken before the upload, then hands the same event list and the
        // connection to the queue.
        metricsStore.commitUpload(oldDurations);
        eventQueue.uploadEvents(valueMaps, connection);
    }

    /**
     * Stops processing and closes the stores.
     */
    public synchronized void shutdown() {
        // The flag is set first so guarded methods stop, then the queue is flushed, metrics closed
        // and the scheduler shut down; nothing in this class sets it back to false.
        isShutdown = true;
        eventQueue.flush();
        metricsStore.close();
        scheduler.shutdown();
    }

    public synchronized List<JsonNode> getExperiments() {
        // Returns an empty list after shutdown or before any snapshot exists; otherwise returns
        // the snapshot's flags.
        if (isShutdown) {
            return new ArrayList<>();
        }
        StateSnapshot snapshot = experimentState.getSnapshot();
        if (snapshot == null) {
            return new ArrayList<>();
        }
        return snapshot.getFlags();
    }

    public synchronized SessionRecord getCurrentState() {
        return experimentState.getCurrentSession();
    }

    // The id of the current session; null before there is one.
    public synchronized String getSessionId() {
        SessionRecord session = getCurrentState();
        return session == null ? null : String.valueOf(session.getConfig().getSessionId());
    }

    public synchronized void setUserAttributes(Map<String, Object> currentAttributes) {
        // Routed through addAttributesOfType, so a change reloads experiments.
        addAttributesOfType(AttributeType.USER,
                currentAttributes);
    }

    public synchronized Object getAttribute(AttributeType type, String key) {
        return attributeStore.get(type, key);
    }

    public synchronized void setAttribute(final AttributeType type,
                                          final String key, final Object value) {
        // Wraps the single key and value in a SingleAttributeMap so the shared path, including the
        // reload rule, applies.
        addAttributesOfType(type, new SingleAttributeMap(this, key, value));
    }

    public synchronized void addAttributesOfType(AttributeType type,
            Map<String, Object> attributes) {
        if (isShutdown) {
            return;
        }
        // Reloads only when the store changed and the type is not VARIANT_COUNT; variant-count
        // writes made during enrollment therefore never trigger re-resolution.
        if (attributeStore.putAll(type, attributes) &&
                type != AttributeType.VARIANT_COUNT) {
            reloadOnChange(strings[60]);
        }
    }

    public synchronized void resetAttribute(AttributeType type) {
        // Delegates to resetAttributes with a one-element list.
        resetAttributes(Arrays.asList(new AttributeType[] {type}));
    }

    public synchronized void resetAttributes(List<AttributeType> types) {
        if (isShutdown) {
            return;
        }
        // Every listed type is cleared and then one reload runs, whether or not anything was
        // stored.
        for (AttributeType type : types) {
            attributeStore.clear(type);
        }
        reloadOnChange(strings[16]);
    }

    private synchronized void reloadOnChange(final String detail) {
        // Don't try to reload experiments before experiments have been loaded
        SessionRecord experiment = experimentState.getCurrentSession();
        // Does nothing without a session or when the session config is not a ServerConfig.
        if (!(experiment != null && experiment.getConfig() instanceof ServerConfig)) {
            return;
        }

        // Re-resolves without new attributes, using AcknowledgeExperimentsTask with the given
        // detail as the completion step.
        refreshExperimentsWithCallback(Collections.<String, Object>emptyMap(),
                Collections.<String, Object>emptyMap(),
                new AcknowledgeExperimentsTask(this, detail));
    }

    /**
     * Both handles stay null unless initReflection finds the class and both methods.
     */
    private Method trackEventMethod = null;
    private Method setParticipationMethod = null;

    /**
     * Looks up a class by a name from the string table, then two methods: one taking (String, Map)
     * and one taking (String, String[]). A missing class is logged at info level and a missing
     * method as an error; if only the first lookup succeeds, its handle stays set but is never
     * used, since both are required.
     */
    private synchronized void initReflection() {
        try {
            Class<?> apptimizeSdkClass = Class.forName(
                    strings[5]);
            trackEventMethod = apptimizeSdkClass.getDeclaredMethod(
                    strings[2],
                    String.class, Map.class);
            setParticipationMethod = apptimizeSdkClass.getDeclaredMethod(
                    strings[7],
                    String.class, String[].class);
            ApptimizeLog
                    .logForcedInfo(TAG, strings[6]);
        } catch (ClassNotFoundException e) {
            ApptimizeLog.logForcedInfo(TAG, strings[4]);
        } catch (NoSuchMethodException e) {
            ApptimizeLog.logForcedError(TAG, strings[3]);
        }
    }

    /**
     * Notify an integrated third party sdk of an experiment enrollment.
     * @param experiment data from experiment
     */
    public synchronized void notifyExternalSdk(Experiment experiment) {
            // Runs only when both reflected methods exist and the bridge was enabled in the
            // constructor.
            if ((trackEventMethod == null) || (setParticipationMethod == null) || !bridgeEnabled) {
                   return;
            }

            try {
                String externalEventName = strings[74];
                String experimentName = experiment.getTestName();
                String variantName = experiment.getVariantName();
                Map<String, Object> enrollmentData = new HashMap<>();
                enrollmentData.put(
                        strings[73],
                        experiment.getTestName());
                enrollmentData.put(
                        strings[72],
                        experiment.getVariantName());
                enrollmentData.put(
                        strings[69],
                        experimentName + "" +
                                variantName);

                // A null receiver means a static method is invoked; the map carries the test name,
                // the variant name and the two joined.
                trackEventMethod.invoke(
                        null, externalEventName,
                        enrollmentData);

                // getTestInfos is synchronized too, so this reentrant call reuses the cache or
                // rebuilds it under the same lock.
                Collection<ApptimizeTestInfo> testInfos = getTestInfos().values();
                List<String> participation = new ArrayList<>();

                for (ApptimizeTestInfo testInfo : testInfos) {
                    if (testInfo.userHasParticipated()) {
                        participation.add(testInfo.getTestName() + ""
                                + testInfo.getEnrolledVariantName());
                    }
                }

                // Sends the names of participated tests, each joined with its variant, as a string
                // array.
                setParticipationMethod.invoke(
                        null, externalEventName,
                        participation.toArray(new String[participation.size()]));
            } catch (IllegalAccessException e) {
                ApptimizeLog.logForcedError(TAG, strings[71]);
            } catch (InvocationTargetException e) {
                ApptimizeLog.logForcedError(TAG, strings[70]);
            }
        }


    /**
     * Create a TestInfo from an experiment.
     * @param exp  the experiment
     * @return instance of ApptimizeTestInfo with details about the test.
     */
    private ApptimizeTestInfo toTestInfo(Experiment exp) {
        Long testId = exp.getTestId();

        Date startDate = null, enrolledDate = null;

        // Dates are set only when a start time or enrollment time exists; otherwise they stay
        // null.
        if(exp.getStartTime() != null) {
            startDate = new Date(exp.getStartTime());
        }

        Map<Long, Long> enrollmentDates = enrollmentStore.getEnrollmentDates();
        if(enrollmentDates.containsKey(testId)) {
            enrolledDate = new Date(enrollmentDates.get(testId));
        }

        // Uses the same test-id-plus-generation key that recordVariantCount writes; a missing
        // count becomes 0.
        String variantCountKey = testId + "" + exp.getGeneration();

        Integer variantCount = (Integer)attributeStore.get(AttributeType.VARIANT_COUNT,
                variantCountKey);

        if (variantCount == null) {
            variantCount = 0;
        }

        return new ApptimizeTestInfo(exp.getTestName(),
                exp.getVariantId(), exp.getTestLabel(), exp.getVariantName(), testId, startDate, enrolledDate,
                enrollmentStore.getParticipationState(testId), exp.getGeneration(), exp.getVariantIndex(),
                variantCount, getUserId(), getAppKey());
    }

    // Cached test infos, cleared whenever enrollment changes
    private Map<String, ApptimizeTestInfo> testInfoCache = null;

    /**
     * Returns the cache when present. With no session or a config that is not a ServerConfig, it
     * returns an empty map without caching. Otherwise it builds one entry per tracked id, keyed by
     * test name, so a later id with the same name replaces the earlier one; ids missing from the
     * config are logged and skipped.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfos() {
        if (testInfoCache != null) {
            ApptimizeLog.logVerbose(TAG, strings[34]);
            return testInfoCache;
        }

        Map<String, ApptimizeTestInfo> testInfos = new HashMap<>();

        SessionRecord session = experimentState.getCurrentSession();
        if (session == null) {
            return Collections.unmodifiableMap(testInfos);
        }

        Config request = session.getConfig();
        if (!(request instanceof ServerConfig)) {
            return Collections.unmodifiableMap(testInfos);
        }
        ServerConfig parser = (ServerConfig) request;

        for (Long testId : getActiveIds()) {
            Experiment exp = parser.getExperiment(testId);
            if (exp == null) {
                ApptimizeLog.logForcedError(TAG, strings[31] +
                        testId + strings[33]);
                continue;
            }
            ApptimizeTestInfo testInfo =  toTestInfo(exp);
            testInfos.put(exp.getTestName(), testInfo);
        }

        ApptimizeLog.logVerbose(TAG, strings[32]);
        testInfoCache = Collections.unmodifiableMap(testInfos);
        return testInfoCache;
    }

    /**
     * Maps each test id of the current session to a summary of its experiment.
     */
    public synchronized Map<Long, Map<String, Object>> getEnrollmentData() {
        // Covers every experiment in the config, not only tracked ones, with four fields each; it
        // is rebuilt on every call and never cached.
        Map<Long, Map<String, Object>> enrollmentData = new HashMap<>();

        SessionRecord session = experimentState.getCurrentSession();

        if (session == null) {
            return Collections.unmodifiableMap(enrollmentData);
        }

        Config request = session.getConfig();
        if (!(request instanceof ServerConfig)) {
            return Collections.unmodifiableMap(enrollmentData);
        }
        ServerConfig parser = (ServerConfig) request;

        List<Experiment> experiments = parser.getExperiments();

        for (Experiment exp : experiments) {
            Map<String, Object> variantInfo = new HashMap<>();
            variantInfo.put(strings[18], exp.getTestId());
            variantInfo.put(strings[20], exp.getVariantName());
            variantInfo.put(strings[19], exp.getVariantId());
            variantInfo.put(strings[17], exp.getTestName());

            enrollmentData.put(exp.getTestId(),
                    Collections.unmodifiableMap(variantInfo));
        }

        return Collections.unmodifiableMap(enrollmentData);
    }

    /**
     * Set the user id associated with this app install.
     *
     * @param userId The user id associated with this app install.
     */
    public synchronized void setUserId(String userId) {
        // Runs only when DeviceIdentity.isSame reports a different id. Unenrollment is announced
        // from the old snapshot before the id changes; then the queue session and state key switch
        // to the new id, the five user attribute types are cleared (which reloads), and the new
        // snapshot is compared against null.
        if (!DeviceIdentity.isSame(this.userId, userId)) {

            StateSnapshot oldSnapshot = experimentState.getSnapshot();
            this.unenrollAll(oldSnapshot);

            this.userId = userId;
            eventQueue.dropSession(userId);
            experimentState.setUserKey(userId);
            this.resetAttributes(Arrays.asList(new AttributeType[] {
                    AttributeType.USER, AttributeType.USER_PROFILE, AttributeType.USER_DERIVED,
                    AttributeType.USER_HISTORY, AttributeType.USER_SESSION
            }));

            this.swapSnapshots(null, experimentState.getSnapshot());
        }
    }

    public String getUserId() {
        return userId;
    }

    public String getAppKey() {
        return appKey;
    }

    /**
     * Sets the experiment run listener.
     */
    public synchronized void setExperimentRunListener(Apptimize.OnExperimentRunListener expRunListener) {
        experimentRunListener = expRunListener;
    }

    public synchronized void setTestRunListener(Apptimize.OnTestRunListener listener) {
        this.testRunListener = listener;
    }

    public synchronized void setEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener enrollmentListener) {
        this.enrollmentListener = enrollmentListener;
    }

    public synchronized void addExperimentsProcessedListener(
            Apptimize.OnExperimentsProcessedListener listener) {
        experimentsProcessedListeners.add(listener);
    }

    public synchronized void removeExperimentsProcessedListener(
            Apptimize.OnExperimentsProcessedListener listener) {
        experimentsProcessedListeners.remove(listener);
    }

    /**
     * Returns the ids of the tests tracked by the experiment state.
     */
    final synchronized Set<Long> getActiveIds() {
        // State manager's tracked ids, which are separate from the activeIds field that marks
        // bookkeeping already done.
        return experimentState.getTrackedKeys();
    }

    public synchronized SdkConfig getSdkConfig() {
        return this.sdkConfig;
    }

    public synchronized StateSnapshot getCurrentSnapshot() {
        return experimentState.getSnapshot();
    }

    // Accessors for attributes in model

    public synchronized Map<String, Object> getUserAttributes() {
        // Read-only view of the store's full attribute map, used as the user attributes in
        // buildSnapshot.
        return Collections.unmodifiableMap(
                attributeStore.getAllAttributes());
    }

    public synchronized Map<String, Object> getDeviceAttributes() {
        return attributeStore.getComputedAttributes();
    }

    public synchronized Map<String, Object> getAttributesByKind(AttributeKind kind) {
        return attributeStore.getByKind(kind);
    }

    public synchronized Map<String, Object> getAttributesOfType(AttributeType type) {
        return attributeStore.getByType(type);
    }

    public synchronized Map<String, Boolean> getFeatureFlags() {
        // Read-only views keep callers from changing the stores' maps and lists through these
        // getters.
        return Collections.unmodifiableMap(featureFlags.getFlags());
    }

    public synchronized Map<String, Set<String>> getTagSets() {
        return Collections.unmodifiableMap(tagStore.getTagSets());
    }

    public synchronized List<Map<String, Object>> getCustomProperties() {
        return Collections.unmodifiableList(customProperties.getProperties());
    }

    public static Map<String, Object> getAttributeFrom(AttributeStore attributeStore,
                                                       AttributeType attrType) {
        // Static form used without a manager instance; delegates to the store's lookup by type.
        return attributeStore.getByType(attrType);
    }

    // Accessors used by the task classes to reach the private members above.
    static void persistExperiments(ExperimentManager manager, boolean didRefresh, SessionTimes oldDurations) {
        manager.persistExperiments(didRefresh, oldDurations);
    }

    static void reloadExperiments(ExperimentManager manager, boolean didRefresh, SessionTimes oldDurations) {
        manager.reloadExperiments(didRefresh, oldDurations);
    }

    static void notifyEnrolled(ExperimentManager manager, Experiment exp) {
        manager.notifyEnrolled(exp);
    }

    static void notifyUnenrolled(ExperimentManager manager, Experiment exp, Apptimize.UnenrollmentReason reason) {
        manager.notifyUnenrolled(exp, reason);
    }

    static MetricsStore getMetricsStore(ExperimentManager manager) {
        // Gives callback tasks direct access to the metrics store, as the static accessors above
        // do for the private steps.
        return manager.metricsStore;
    }
}
