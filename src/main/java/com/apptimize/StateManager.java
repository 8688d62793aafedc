/*
 * Holds the SDK's evaluated experiment state: session records split between a base store and a
 * pending store, plus the last computed StateSnapshot. currentState points at one of the two
 * stores, and hasPendingState is only an identity check against baseState; commit switches to the
 * pending store, while rollback switches back to the base store. New sessions enter through
 * queueSession or updateSession and are wrapped in task objects that run through the interceptor
 * chain; static accessors at the end give the task classes access to applyIfNewer, evaluateConfig
 * and createCallback. evaluateConfig walks a ServerConfig with filter and visitor pipelines to
 * build variables, test ids, tracked keys and flags. Each result becomes a snapshot, is posted as
 * a task on the DEFAULT library thread, and is mirrored through jsonBridge together with a
 * checksum of the tracked and matched keys.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

public class StateManager implements LifecycleComponent {
    private final String appKey;
    private final String appName;
    /**
     * Built in the constructor from three registered handlers. If a method lookup throws, it is
     * left unset and construction carries on.
     */
    private ReplicatedState jsonBridge;
    private final Analytics environment;
    private final ExperimentManager experimentManager;
    /**
     * Replaced by resolveState, storeSnapshot and persistSnapshot. Each replacement posts a
     * SnapshotChangeTask that carries both the old and the new value.
     */
    private StateSnapshot currentSnapshot;
    private String userKey;
    private WorkerHolder configSource;
    /**
     * A copy-on-write list, so anything iterating it sees a stable copy while addListener appends.
     */
    List<StateListener> listeners = new CopyOnWriteArrayList();
    /**
     * Always refers to either baseState or pendingState, and is compared by identity in
     * hasPendingState.
     */
    StateStore currentState;
    private final StateStore baseState;
    /**
     * Created from remoteConfig in the constructor; commit makes it the current store.
     */
    private final StateStore pendingState;
    private final DeviceInfo deviceInfo;
    private final List<Interceptor> interceptors;
    private final SdkParametersManager sdkParameters;
    private SessionInfo sessionInfo;
    /**
     * Counts onSyncFailure calls made while a pending store is current. Only commit sets it back
     * to 0.
     */
    private int retryCount = 0;
    static final String logTag;
    /**
     * Eighteen entries filled in order by the static block, read by index in log calls and as
     * bridge handler names.
     */
    private static final String[] strings;

    // Decodes the string table and sets the log tag.
    static {
        // Slot 0 is filled first through the default branch, because nextCase starts at -1. Each
        // case k then fills slot k+1, so case 16 writes the last slot, 17.
        String[] decoded = new String[18];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int nextCase = -1;
        outer: while (true) {
            int currentCase = nextCase;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            // A one-character input goes straight to the XOR step; longer inputs check the end
            // condition first.
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int offset = position;
                    while (true) {
                        char ch = work[offset];
                        int key;
                        // The XOR key cycles through five values by position: with positions 0, 5
                        // and 10, all three characters use the first key.
                        switch (position % 5) {
                            case 0:
                                key = 66;
                                break;
                            case 1:
                                key = 106;
                                break;
                            case 2:
                                key = 106;
                                break;
                            case 3:
                                key = 121;
                                break;
                            default:
                                key = 37;
                                break;
                        }
                        work[offset] = (char) (ch ^ key);
                        position++;
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        offset = limit;
                    }
                    state = 1;
                    continue;
                }
                // Once position has reached limit, the whole buffer becomes an interned string,
                // and the switch below stores it and selects the next input and slot.
                if ((limit = limit) <= position) {
                    String value = new String(buffer).intern();
                    int end = limit;
                    switch (currentCase) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            nextCase = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            nextCase = 2;
                            continue outer;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            nextCase = 3;
                            continue outer;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            nextCase = 4;
                            continue outer;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            nextCase = 5;
                            continue outer;
                        case 5:
                            target[index] = value;
                            target = decoded;
                            index = 7;
                            encoded = "";
                            nextCase = 6;
                            continue outer;
                        case 6:
                            target[index] = value;
                            target = decoded;
                            index = 8;
                            encoded = "";
                            nextCase = 7;
                            continue outer;
                        case 7:
                            target[index] = value;
                            target = decoded;
                            index = 9;
                            encoded = "";
                            nextCase = 8;
                            continue outer;
                        case 8:
                            target[index] = value;
                            target = decoded;
                            index = 10;
                            encoded = "";
                            nextCase = 9;
                            continue outer;
                        case 9:
                            target[index] = value;
                            target = decoded;
                            index = 11;
                            encoded = "";
                            nextCase = 10;
                            continue outer;
                        case 10:
                            target[index] = value;
                            target = decoded;
                            index = 12;
                            encoded = "";
                            nextCase = 11;
                            continue outer;
                        case 11:
                            target[index] = value;
                            target = decoded;
                            index = 13;
                            encoded = "";
                            nextCase = 12;
                            continue outer;
                        case 12:
                            target[index] = value;
                            target = decoded;
                            index = 14;
                            encoded = "";
                            nextCase = 13;
                            continue outer;
                        case 13:
                            target[index] = value;
                            target = decoded;
                            index = 15;
                            encoded = "";
                            nextCase = 14;
                            continue outer;
                        case 14:
                            target[index] = value;
                            target = decoded;
                            index = 16;
                            encoded = "";
                            nextCase = 15;
                            continue outer;
                        case 15:
                            target[index] = value;
                            target = decoded;
                            index = 17;
                            encoded = "";
                            nextCase = 16;
                            continue outer;
                        case 16:
                            target[index] = value;
                            // The array and the log tag are published only after the last slot is
                            // written, so each static final is assigned exactly once.
                            strings = decoded;
                            logTag = StateManager.class.getSimpleName();
                            break outer;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            nextCase = 0;
                            continue outer;
                    }
                }
                state = 0;
            }
        }
    }

    /**
     * currentState and baseState start as the same store. A pending store that already holds a
     * record then takes over as current, so hasPendingState is true straight after construction.
     */
    public StateManager(StateStore rawState, WorkerHolder configSource, WorkerHolder remoteConfig, List<Interceptor> interceptors, ExperimentManager experimentManager, SdkParametersManager sdkParameters, DeviceInfo deviceInfo, String appKey, String userKey, String appName, Analytics environment, SessionInfo sessionInfo) {
        this.currentState = rawState;
        this.baseState = rawState;
        this.configSource = configSource;
        this.interceptors = interceptors;
        this.experimentManager = experimentManager;
        this.sdkParameters = sdkParameters;
        this.deviceInfo = deviceInfo;
        this.appKey = appKey;
        this.appName = appName;
        this.environment = environment;
        this.sessionInfo = sessionInfo;
        setUserKey(userKey);
        ApptimizeLog.logInfo(logTag, strings[9]);
        this.pendingState = new StateStore(remoteConfig, environment, true);
        // The loaded pending record is kept but the store is reset, which marks the restored state
        // as still needing a commit.
        if (this.pendingState.get() != null) {
            this.currentState = this.pendingState;
            this.pendingState.reset();
        }
        try {
            // The three registered parameter lists are the seven-argument Map/Set/List shape that
            // storeSnapshot takes, no arguments, and a single Map.
            this.jsonBridge = new BridgeBuilder(this).register(strings[5], StateManager.class.getDeclaredMethod("", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class)).register(strings[8], StateManager.class.getDeclaredMethod("", new Class[0])).register(strings[7], StateManager.class.getDeclaredMethod("", Map.class)).build(environment.getConfig());
        } catch (NoSuchMethodException e) {
            ApptimizeLog.logForcedErrorWithThrowable(logTag, strings[6], e);
        }
        setUserKey(userKey);
    }

    /**
     * The lifecycle hooks do nothing; state changes only through the methods below.
     */
    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onRelease() {
    }

    /**
     * Feeds the serialized tracked keys first and the matched keys second into one Adler32, so
     * swapping the order changes the value. With no snapshot, both sets are empty and the result
     * is the checksum of two empty serializations. Every bridge call sends this value first.
     */
    @Override
    public synchronized long checksum() {
        Adler32 checksum = new Adler32();
        Set<Long> trackedKeys = Collections.emptySet();
        Set<String> flagKeys = Collections.emptySet();
        if (this.currentSnapshot != null) {
            trackedKeys = this.currentSnapshot.getTrackedKeys();
            flagKeys = this.currentSnapshot.getMatchedKeys();
        }
        ChecksumUtil.update(checksum, ChecksumUtil.serialize(trackedKeys));
        ChecksumUtil.update(checksum, ChecksumUtil.serialize(flagKeys));
        return checksum.getValue();
    }

    /**
     * With no pending state, this hands the work to updateSession. While a pending state exists,
     * it writes an unevaluated record into baseState instead, so the request outlives a rollback,
     * and runs onDone at once. The record's last constructor argument is false here, while
     * updateSession passes true.
     */
    public synchronized void queueSession(ServerConfig request, String userKey, String userAttributes, StateDelta previous, Set<Long> forcedIds, EvalContext context, BaseRunnable onDone) {
        if (!hasPendingState()) {
            updateSession(request, userKey, userAttributes, false, previous, forcedIds, context, onDone);
            if (QueuedEvent.flag) {
                return;
            }
        }
        SessionRecord pending = new SessionRecord(this.appName, userKey, userAttributes, this.environment.getExecutor().currentTime(), request, forcedIds, DeviceIdentity.get(), false);
        this.baseState.set(pending);
        if (onDone != null) {
            onDone.run();
        }
    }

    /**
     * With a ServerConfig session, it starts ApplyStateTask through the asynchronous interceptor
     * chain. Otherwise it reloads the snapshot from configSource, posts a COMPUTED change and runs
     * StateResolvedTask through the chain. With no session, it logs and runs onDone directly, so
     * onDone must not be null on that path.
     */
    public synchronized void resolveState(StateDelta previous, Set<Long> forcedIds, EvalContext context, BaseRunnable onDone) {
        boolean flag = QueuedEvent.flag;
        SessionRecord session = this.currentState.get();
        if (session != null) {
            Config request = session.getConfig();
            if (request instanceof ServerConfig) {
                runAsyncCallback(request, new ApplyStateTask(this, request, previous, session, forcedIds, context, onDone));
                if (!flag) {
                    return;
                }
            }
            // Disk writes are allowed on this thread only while the snapshot loads. The finally
            // block restores the previous policy even if loading throws.
            StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
            try {
                StateSnapshot oldSnapshot = this.currentSnapshot;
                this.currentSnapshot = SnapshotLoader.load(this.configSource.get(), this.environment);
                dispatchSnapshotChange(oldSnapshot, this.currentSnapshot, SnapshotChangeType.COMPUTED);
            } finally {
                StrictMode.setThreadPolicy(threadPolicy);
            }
            runAsyncCallback(request, new StateResolvedTask(this, onDone));
            if (!flag) {
                return;
            }
        }
        ApptimizeLog.logForcedDebug(logTag, strings[14]);
        onDone.run();
    }

    /**
     * Drops the request only when the current session's revision is strictly greater. Example:
     * current 7 and request 5 is skipped; current 7 and request 7 is still evaluated.
     * getCurrentSession re-enters the same lock.
     */
    private synchronized void applyIfNewer(Config request, StateDelta previous, SessionRecord newSession, Set<Long> forcedIds, EvalContext context) {
        SessionRecord session = getCurrentSession();
        if (session != null && session.getConfig().getRevision() > request.getRevision()) {
            return;
        }
        evaluateConfig((ServerConfig) request, previous, newSession, forcedIds, context);
    }

    public void setUserKey(String key) {
        this.userKey = key;
    }

    /**
     * Wraps next in a synchronous InterceptorTask over the given chain; nextCallback exposes this
     * same factory to other classes.
     */
    private static BaseRunnable createCallback(Config request, Chain<Interceptor> chain, BaseRunnable next) {
        return new InterceptorTask(chain, next, request);
    }

    /**
     * Same as createCallback, but builds an AsyncInterceptorTask.
     */
    static BaseRunnable createFallbackCallback(Config request, Chain<Interceptor> chain, BaseRunnable next) {
        return new AsyncInterceptorTask(chain, next, request);
    }

    /**
     * Builds a new chain over the interceptor list on every call, so each run starts at the first
     * interceptor.
     */
    private void runCallback(Config request, BaseRunnable next) {
        createCallback(request, Chain.of(this.interceptors), next).run();
    }

    private void runAsyncCallback(Config request, BaseRunnable next) {
        createFallbackCallback(request, Chain.of(this.interceptors), next).run();
    }

    /**
     * Does nothing when the config is disabled or no pending store is current. The first counted
     * failure resets the current store, and the second rolls back to baseState. Example:
     * retryCount 0 becomes 1 and resets, then 1 becomes 2 and rolls back.
     */
    void onSyncFailure() {
        boolean flag = QueuedEvent.flag;
        if (!this.environment.getConfig().isEnabled()) {
            return;
        }
        if (hasPendingState()) {
            this.retryCount++;
            if (this.retryCount == 2) {
                rollback();
                if (!flag) {
                    return;
                }
            }
            if (this.retryCount == 1) {
                this.currentState.reset();
            }
        }
    }

    /**
     * The store switch, reset and flush happen under the lock. Event tracking and the bridge call
     * run after the lock is released, so a JSON failure is only logged and reported and leaves the
     * switch in place.
     */
    public void commit(ServerConfig request) {
        synchronized (this) {
            this.retryCount = 0;
            ApptimizeLog.logInfo(logTag, strings[1]);
            this.currentState = this.pendingState;
            this.currentState.reset();
            this.currentState.flush();
        }
        this.experimentManager.trackEventAsync(request, "", null, true);
        try {
            // checksum() is read after the switch, so it reflects the snapshot that is current at
            // that moment.
            this.jsonBridge.call(strings[2], Long.valueOf(checksum()), JsonUtils.toMap(request.toJson()));
        } catch (JSONException e) {
            ApptimizeLog.logForcedWarningWithThrowable(logTag, strings[0], e);
            this.environment.getErrorReporter().report(InternalEventType.ERROR, e);
        }
    }

    /**
     * Resets whichever store is current and points back at baseState. The base session and its
     * config are read under the lock; tracking and the bridge call with a null payload follow
     * outside it.
     */
    public void rollback() {
        Config rollbackRequest;
        SessionRecord rollbackState;
        synchronized (this) {
            this.currentState.reset();
            this.currentState = this.baseState;
            rollbackState = this.currentState.get();
            rollbackRequest = null;
            if (rollbackState != null) {
                rollbackRequest = rollbackState.getConfig();
            }
        }
        // instanceof is false for null, so no event is tracked when the base store holds no
        // session.
        if (rollbackRequest instanceof ServerConfig) {
            this.experimentManager.trackEventAsync((ServerConfig) rollbackRequest, rollbackState.getUserKey(), rollbackState.getUserProperties(), true);
        }
        this.jsonBridge.call(strings[10], Long.valueOf(checksum()), new Object[]{null});
    }

    /**
     * A null map rolls back. Otherwise the map is parsed into a ServerConfig; a parse error is
     * logged and reported and nothing is committed.
     */
    public void applyRemoteData(Map<Object, Object> config) {
        if (config == null) {
            rollback();
            if (!QueuedEvent.flag) {
                return;
            }
        }
        ServerConfig request = null;
        try {
            request = ServerConfig.fromJson(JsonUtils.toJson(config), this.environment);
        } catch (JSONException e) {
            ApptimizeLog.logForcedWarningWithThrowable(logTag, strings[13], e);
            this.environment.getErrorReporter().report(InternalEventType.ERROR, e);
        }
        if (request != null) {
            commit(request);
        }
    }

    /**
     * Evaluation runs through the interceptor chain only when forced or when shouldReplace says
     * the session changed. Otherwise the new record is stored as is and onDone runs synchronously,
     * and it may be null.
     */
    synchronized void updateSession(ServerConfig request, String userKey, String userAttributes, boolean force, StateDelta previous, Set<Long> forcedIds, EvalContext context, BaseRunnable onDone) {
        SessionRecord session = this.currentState.get();
        SessionRecord newSession = new SessionRecord(this.appName, userKey, userAttributes, this.environment.getExecutor().currentTime(), request, forcedIds, DeviceIdentity.get(), true);
        if (force || shouldReplace(session, newSession)) {
            runCallback(request, new ApplySessionTask(this, request.getRevision(), newSession, request, previous, forcedIds, context, onDone));
        } else {
            this.currentState.set(newSession);
            if (onDone != null) {
                onDone.run();
            }
        }
    }

    /**
     * Turns each ValueResult into JSON and then into a plain Map, keyed as before, so the bridge
     * carries only plain collections.
     */
    private static Map<String, Map<Object, Object>> toRawMaps(Map<String, ValueResult> wrappedMap) throws JSONException {
        Map<String, Map<Object, Object>> rawMap = new HashMap<>();
        boolean flag = QueuedEvent.flag;
        for (Map.Entry<String, ValueResult> entry : wrappedMap.entrySet()) {
            rawMap.put(entry.getKey(), JsonUtils.toMap(entry.getValue().toJson()));
            if (flag) {
                return rawMap;
            }
        }
        return rawMap;
    }

    /**
     * Reverses toRawMaps. A parsed item that is not a ValueResult raises ClassCastException, which
     * is rethrown as JSONException so that storeSnapshot's handler covers it.
     */
    private Map<String, ValueResult> fromRawMaps(Map<String, Map<Object, Object>> rawMap) throws JSONException {
        Map<String, ValueResult> wrappedMap = new HashMap<>();
        boolean flag = QueuedEvent.flag;
        for (Map.Entry<String, Map<Object, Object>> entry : rawMap.entrySet()) {
            try {
                wrappedMap.put(entry.getKey(), (ValueResult) ResultItem.parse(JsonUtils.toJson(entry.getValue()), this.environment));
                if (flag) {
                    return wrappedMap;
                }
            } catch (ClassCastException e) {
                throw new JSONException(e.getMessage());
            }
        }
        return wrappedMap;
    }

    /**
     * Rebuilds a snapshot from the plain collections that arrive over the bridge and posts a
     * RESTORED change without calling the bridge again. Its parameters follow the order of the
     * values persistSnapshot sends after the checksum.
     */
    private synchronized void storeSnapshot(Map<Object, Object> session, Map<String, Map<Object, Object>> variables, Map<String, Map<Object, Object>> featureVariables, Map<String, Long> testIds, Set<Long> trackedKeys, Set<String> matchedKeys, List<Object> flags) {
        try {
            // never taken; keeps the ApiException handler below reachable for the compiler
            if (false) {
                throw (ApiException) null;
            }
            StateSnapshot oldSnapshot = this.currentSnapshot;
            this.currentSnapshot = new StateSnapshot(SessionRecord.fromJson(JsonUtils.toJson(session), this.environment), fromRawMaps(variables), fromRawMaps(featureVariables), testIds, trackedKeys, matchedKeys, JsonNode.fromJsonArray(JsonUtils.toJsonArray(flags)));
            dispatchSnapshotChange(oldSnapshot, this.currentSnapshot, SnapshotChangeType.RESTORED);
        } catch (JSONException e) {
            ApptimizeLog.logForcedWarningWithThrowable(logTag, strings[4], e);
            this.environment.getErrorReporter().report(InternalEventType.ERROR, e);
        } catch (ApiException e2) {
            ApptimizeLog.logForcedWarningWithThrowable(logTag, strings[3], e2);
            this.environment.getErrorReporter().report(InternalEventType.ERROR, e2);
        }
    }

    /**
     * The snapshot is installed before checksum() runs, so the bridge receives the checksum of the
     * new tracked and matched keys together with every part converted to plain maps and lists.
     */
    private synchronized void persistSnapshot(SessionRecord session, Map<String, ValueResult> variables, Map<String, ValueResult> featureVariables, Map<String, Long> testIds, Set<Long> trackedKeys, Set<String> matchedKeys, List<JsonNode> flags) {
        StateSnapshot oldSnapshot = this.currentSnapshot;
        this.currentSnapshot = new StateSnapshot(session, variables, featureVariables, testIds, trackedKeys, matchedKeys, flags);
        dispatchSnapshotChange(oldSnapshot, this.currentSnapshot, SnapshotChangeType.COMPUTED);
        try {
            this.jsonBridge.call(strings[16], Long.valueOf(checksum()), JsonUtils.toMap(session.toJson()), toRawMaps(variables), toRawMaps(featureVariables), testIds, trackedKeys, matchedKeys, JsonUtils.toList(JsonNode.toJsonArray(flags)));
        } catch (JSONException e) {
            ApptimizeLog.logForcedWarningWithThrowable(logTag, strings[15], e);
            this.environment.getErrorReporter().report(InternalEventType.ERROR, e);
        }
    }

    /**
     * Combines the previous delta with a fresh evaluation. Removed entries start from
     * previous.getRemovedEntries(), the context gains device properties, the current session and
     * the revision, and the results go to sdkParameters, the snapshot and a published delta.
     */
    private synchronized void evaluateConfig(ServerConfig request, StateDelta previous, SessionRecord session, Set<Long> forcedIds, EvalContext baseContext) {
        boolean flag = QueuedEvent.flag;
        List<ResultEntry> removedEntries = new ArrayList<>(previous.getRemovedEntries());
        Map<Long, ResultEntry> previousEntries = previous.getEntries();
        this.deviceInfo.update(request.getDeviceProperties(), baseContext);
        EvalContext context = baseContext.withDeviceProperties(this.deviceInfo.getProperties()).withSession(this.sessionInfo.current()).withRevision(request.getRevision());
        Map<String, ValueResult> variables = new HashMap<>();
        Map<String, ValueResult> featureVariables = new HashMap<>();
        Map<String, Long> testIds = new HashMap<>();
        Map<Long, ResultEntry> entries = new HashMap<>();
        Set<Long> trackedKeysSet = new HashSet<>();
        List<JsonNode> flags = new ArrayList<>();
        TrackedKeys trackedKeys = TrackedKeys.create();
        // canceled is true when any top-level condition fails or yields null. It blocks
        // all-condition flag rules but not any-condition rules.
        boolean canceled = !allMatch(request.getConditions(), context);
        // Variant data is built only when no ids are forced, and it is written into
        // featureVariables, not variables.
        if (forcedIds.isEmpty()) {
            buildVariantData(request, featureVariables, testIds, flags, context, this.environment);
        }
        Set<String> matchedKeys = collectMatchingKeys(request, forcedIds, context);
        buildSnapshotData(request, previousEntries, entries, variables, trackedKeysSet, testIds, flags, trackedKeys, forcedIds, context, this.appKey, this.userKey, this.environment);
        for (FlagRule rule : request.getFlagRules()) {
            boolean anyMatch = anyMatches(rule.getAnyConditions(), context);
            // Example: canceled with one any-condition true still adds the flag. With no
            // any-conditions and null all-conditions, the flag is added only when not canceled.
            if (anyMatch || (allMatch(rule.getAllConditions(), context) && !canceled)) {
                flags.add(rule.getFlag());
            }
            if (flag) {
                break;
            }
        }
        // An id present before but absent now is reported as removed. Example: previous {1, 2} and
        // new {2, 3} appends entry 1.
        for (Map.Entry<Long, ResultEntry> entry : previousEntries.entrySet()) {
            Long id = entry.getKey();
            if (!entries.containsKey(id)) {
                removedEntries.add(entry.getValue());
            }
            if (flag) {
                break;
            }
        }
        this.sdkParameters.apply(trackedKeys.build());
        persistSnapshot(session, variables, featureVariables, testIds, trackedKeysSet, matchedKeys, flags);
        publishState(new StateDelta(entries, removedEntries, -1L));
        ApptimizeLog.logForcedVerbose(logTag, strings[11] + matchedKeys);
        ApptimizeLog.logForcedInfo(logTag, strings[12]);
    }

    /**
     * Yields true on the first condition that evaluates to TRUE; null results count as false, and
     * an empty list yields false.
     */
    private static boolean anyMatches(List<TriggerCondition> conditions, EvalContext context) {
        boolean flag = QueuedEvent.flag;
        for (TriggerCondition triggerCondition : conditions) {
            Boolean keep = triggerCondition.evaluate(context);
            if (keep != null && keep.booleanValue()) {
                return true;
            }
            if (flag) {
                return false;
            }
        }
        return false;
    }

    /**
     * A null or empty list counts as matched; a null or FALSE result from any condition fails the
     * whole list.
     */
    private static boolean allMatch(List<TriggerCondition> conditions, EvalContext context) {
        boolean flag = QueuedEvent.flag;
        if (conditions == null) {
            return true;
        }
        for (TriggerCondition triggerCondition : conditions) {
            Boolean keep = triggerCondition.evaluate(context);
            if (keep == null || !keep.booleanValue()) {
                return false;
            }
            if (flag) {
                return true;
            }
        }
        return true;
    }

    /**
     * The collector shares the same static-keys and active filter instances that the chain applies
     * in that order, then returns the keys it gathered while the request was visited.
     */
    private static Set<String> collectMatchingKeys(ServerConfig request, Set<Long> forcedIds, EvalContext context) {
        KeyCollector collector = new KeyCollector();
        StaticKeysFilter staticKeysFilter = new StaticKeysFilter(forcedIds);
        KeyCollector.setStaticKeysFilter(collector, staticKeysFilter);
        ActiveFilter activeFilter = new ActiveFilter(context);
        KeyCollector.setActiveFilter(collector, activeFilter);
        HandlerChain chain = new HandlerChain(collector);
        chain.add(staticKeysFilter);
        chain.add(activeFilter);
        request.accept(chain);
        return KeyCollector.getKeys(collector);
    }

    /**
     * Replacement happens when there is no active record, the incoming revision is higher, the
     * active config is not a ServerConfig, or the user key or attributes differ. Example: same
     * user and attributes, with revision 4 against an active ServerConfig at 4, gives false.
     * incoming.getUserKey() must not be null.
     */
    private static boolean shouldReplace(SessionRecord active, SessionRecord incoming) {
        if (active == null) {
            return true;
        }
        if (incoming.getConfig().getRevision() > active.getConfig().getRevision()) {
            return true;
        }
        if (!(active.getConfig() instanceof ServerConfig)) {
            return true;
        }
        if (!incoming.getUserKey().equals(active.getUserKey())) {
            return true;
        }
        return !incoming.getUserAttributes().equals(active.getUserAttributes());
    }

    /**
     * The visitor applies the active filter and then the primary key source, and the builder is
     * linked to both instances.
     */
    private static void buildVariantData(ServerConfig request, Map<String, ValueResult> variables, Map<String, Long> testIds, List<JsonNode> flags, EvalContext context, Analytics analytics) {
        VariantBuilder builder = new VariantBuilder(variables, testIds, flags, analytics);
        PrimaryKeySource primaryKeySource = new PrimaryKeySource();
        VariantBuilder.setKeySource(builder, primaryKeySource);
        ActiveFilter activeFilter = new ActiveFilter(context);
        VariantBuilder.setActiveFilter(builder, activeFilter);
        request.accept(new VariantVisitor(builder).add(activeFilter).add(primaryKeySource));
    }

    /**
     * Wires one visitor pipeline: active, static-keys, participation key source, participation
     * filter, then variant filter. The cross-links are set after construction because the key
     * source needs the visitor that already holds it. The excluded-ids collector sits ahead of the
     * snapshot writer and tracked-keys recorder in the combined sink.
     */
    private static void buildSnapshotData(ServerConfig request, Map<Long, ResultEntry> previousEntries, Map<Long, ResultEntry> entries, Map<String, ValueResult> variables, Set<Long> trackedIds, Map<String, Long> testIds, List<JsonNode> flags, TrackedKeys trackedKeys, Set<Long> forcedIds, EvalContext context, String appKey, String userKey, Analytics analytics) {
        SnapshotWriter snapshotWriter = new SnapshotWriter(previousEntries, entries, trackedIds, variables, testIds, flags, analytics);
        ExcludedIdsCollector primaryKeysSource = new ExcludedIdsCollector(null);
        TrackedKeysRecorder trackedKeysRecorder = new TrackedKeysRecorder(trackedKeys);
        ActiveFilter activeFilter = new ActiveFilter(context);
        CombinedSink recorders = new CombinedSink(snapshotWriter, trackedKeysRecorder);
        CombinedSink sink = new CombinedSink(primaryKeysSource, recorders);
        ParticipationFilter trackedSink = new ParticipationFilter();
        StaticKeysFilter staticKeysFilter = new StaticKeysFilter(forcedIds);
        ParticipationKeySource basePrimaryKeySource = new ParticipationKeySource();
        VariantFilter variantFilter = new VariantFilter();
        SnapshotVisitor visitor = new SnapshotVisitor(appKey, userKey, sink);
        visitor.add(activeFilter);
        visitor.add(staticKeysFilter);
        visitor.add(basePrimaryKeySource);
        visitor.add(trackedSink);
        visitor.add(variantFilter);
        ParticipationFilter.setKeySource(trackedSink, basePrimaryKeySource);
        ParticipationFilter.setActiveFilter(trackedSink, activeFilter);
        ParticipationFilter.setStaticKeysFilter(trackedSink, staticKeysFilter);
        ParticipationKeySource.setVisitor(basePrimaryKeySource, visitor);
        ExcludedIdsCollector.setActiveFilter(primaryKeysSource, activeFilter);
        ExcludedIdsCollector.setStaticKeysFilter(primaryKeysSource, staticKeysFilter);
        ExcludedIdsCollector.setParticipationFilter(primaryKeysSource, trackedSink);
        TrackedKeysRecorder.setParticipationFilter(trackedKeysRecorder, trackedSink);
        SnapshotWriter.setVariantFilter(snapshotWriter, variantFilter);
        SnapshotWriter.setParticipationFilter(snapshotWriter, trackedSink);
        request.accept(visitor);
    }

    public synchronized void addListener(StateListener listener) {
        this.listeners.add(listener);
    }

    /**
     * The delta is posted to the DEFAULT library thread, but the bridge call runs on the caller's
     * thread, so it may finish before the posted task runs.
     */
    private synchronized void publishState(final StateDelta state) {
        this.environment.getExecutor().post(LibraryThreads.DEFAULT, new PublishStateTask(this, state));
        this.jsonBridge.call(strings[17], Long.valueOf(checksum()));
    }

    private synchronized void scheduleNotify() {
        this.environment.getExecutor().post(LibraryThreads.DEFAULT, new NotifyListenersTask(this));
    }

    /**
     * Posts the change rather than running it inline, so work triggered by the change happens
     * after this locked method returns.
     */
    private synchronized void dispatchSnapshotChange(final StateSnapshot oldSnapshot, final StateSnapshot newSnapshot, final SnapshotChangeType snapshotChangeType) {
        this.environment.getExecutor().post(LibraryThreads.DEFAULT, new SnapshotChangeTask(this, oldSnapshot, newSnapshot, snapshotChangeType));
    }

    /**
     * True whenever currentState is any store other than baseState, as after construction with a
     * restored record or after commit.
     */
    final synchronized boolean hasPendingState() {
        return this.currentState != this.baseState;
    }

    public synchronized SessionRecord getCurrentSession() {
        return this.currentState.get();
    }

    /**
     * Returns an empty set when no snapshot exists yet, never null.
     */
    public synchronized Set<Long> getTrackedKeys() {
        if (this.currentSnapshot != null) {
            return this.currentSnapshot.getTrackedKeys();
        }
        return Collections.emptySet();
    }

    public synchronized StateSnapshot getSnapshot() {
        return this.currentSnapshot;
    }

    // Accessors used by the task classes to reach the private members above.
    static void applyIfNewer(StateManager manager, Config request, StateDelta delta, SessionRecord session, Set keys, EvalContext context) {
        manager.applyIfNewer(request, delta, session, keys, context);
    }

    /**
     * Gives the synchronous InterceptorTask factory to callers outside this class, for any chain
     * and next step they pass in.
     */
    static BaseRunnable nextCallback(Config request, Chain chain, BaseRunnable runnable) {
        return createCallback(request, chain, runnable);
    }

    static void evaluateConfig(StateManager manager, ServerConfig request, StateDelta delta, SessionRecord session, Set keys, EvalContext context) {
        manager.evaluateConfig(request, delta, session, keys, context);
    }
}
