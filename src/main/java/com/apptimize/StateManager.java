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
    private Variable jsonBridge;
    private final Analytics environment;
    private final ExperimentManager eventDispatcher;
    private StateSnapshot currentSnapshot;
    private String userKey;
    private WorkerHolder configSource;
    List<StateListener> listeners = new CopyOnWriteArrayList();
    StateStore currentState;
    private final StateStore baseState;
    private final StateStore pendingState;
    private final DeviceInfo deviceInfo;
    private final List<Interceptor> experiments;
    private final SdkParametersManager sdkParameters;
    private SessionInfo sessionInfo;
    private int retryCount = 0;
    static final String logTag;
    private static final String[] strings;

    // Decodes the string table and sets the log tag.
    static {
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

    public StateManager(StateStore rawState, WorkerHolder configSource, WorkerHolder remoteConfig, List<Interceptor> experiments, ExperimentManager eventDispatcher, SdkParametersManager sdkParameters, DeviceInfo deviceInfo, String appKey, String userKey, String appName, Analytics environment, SessionInfo sessionInfo) {
        this.currentState = rawState;
        this.baseState = rawState;
        this.configSource = configSource;
        this.experiments = experiments;
        this.eventDispatcher = eventDispatcher;
        this.sdkParameters = sdkParameters;
        this.deviceInfo = deviceInfo;
        this.appKey = appKey;
        this.appName = appName;
        this.environment = environment;
        this.sessionInfo = sessionInfo;
        setUserKey(userKey);
        ApptimizeLog.logInfo(logTag, strings[9]);
        this.pendingState = new StateStore(remoteConfig, environment, true);
        if (this.pendingState.get() != null) {
            this.currentState = this.pendingState;
            this.pendingState.reset();
        }
        try {
            this.jsonBridge = new BridgeBuilder(this).register(strings[5], StateManager.class.getDeclaredMethod("", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class)).register(strings[8], StateManager.class.getDeclaredMethod("", new Class[0])).register(strings[7], StateManager.class.getDeclaredMethod("", Map.class)).build(environment.getConfig());
        } catch (NoSuchMethodException e) {
            ApptimizeLog.logForcedErrorWithThrowable(logTag, strings[6], e);
        }
        setUserKey(userKey);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public synchronized long checksum() {
        Adler32 checksum;
        checksum = new Adler32();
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

    public synchronized void enqueueEvent(ResponseParser request, String userKey, String userAttributes, StateDelta callback, Set<Long> fallbackRunnable, EvalContext runnable, BaseRunnable evalContext) {
        if (!hasPendingState()) {
            recordEvent(request, userKey, userAttributes, false, callback, fallbackRunnable, runnable, evalContext);
            if (BaseCondition.flag) {
                return;
            }
        }
        PropertySource pending = new PropertySource(this.appName, userKey, userAttributes, this.environment.getExecutor().currentTime(), request, fallbackRunnable, DeviceIdentity.get(), false);
        this.baseState.set(pending);
        if (evalContext != null) {
            evalContext.run();
        }
    }

    public synchronized void resolveState(StateDelta callback, Set<Long> fallbackRunnable, EvalContext runnable, BaseRunnable evalContext) {
        boolean flag = BaseCondition.flag;
        PropertySource session = this.currentState.get();
        if (session != null) {
            Request request = session.getRequest();
            if (request instanceof ResponseParser) {
                runAsyncCallback(request, new ApplyStateTask(this, request, callback, session, fallbackRunnable, runnable, evalContext));
                if (!flag) {
                    return;
                }
            }
            StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
            try {
                StateSnapshot oldSnapshot = this.currentSnapshot;
                this.currentSnapshot = SnapshotLoader.load(this.configSource.get(), this.environment);
                dispatchSnapshotChange(oldSnapshot, this.currentSnapshot, SnapshotChangeType.COMPUTED);
            } finally {
                StrictMode.setThreadPolicy(threadPolicy);
            }
            runAsyncCallback(request, new StateResolvedTask(this, evalContext));
            if (!flag) {
                return;
            }
        }
        ApptimizeLog.logForcedDebug(logTag, strings[14]);
        evalContext.run();
    }

    private synchronized void applyIfNewer(Request request, StateDelta callback, PropertySource fallbackRunnable, Set<Long> runnable, EvalContext evalContext) {
        PropertySource session = getCurrentSession();
        if (session != null && session.getRequest().getRevision() > request.getRevision()) {
            return;
        }
        processEvent((ResponseParser) request, callback, fallbackRunnable, runnable, evalContext);
    }

    public void setUserKey(String key) {
        this.userKey = key;
    }

    private static BaseRunnable createCallback(Request request, Chain<Interceptor> callback, BaseRunnable fallbackRunnable) {
        return new InterceptorTask(callback, fallbackRunnable, request);
    }

    static BaseRunnable createFallbackCallback(Request request, Chain<Interceptor> callback, BaseRunnable fallbackRunnable) {
        return new AsyncInterceptorTask(callback, fallbackRunnable, request);
    }

    private void runCallback(Request request, BaseRunnable fallbackRunnable) {
        createCallback(request, Chain.of(this.experiments), fallbackRunnable).run();
    }

    private void runAsyncCallback(Request request, BaseRunnable fallbackRunnable) {
        createFallbackCallback(request, Chain.of(this.experiments), fallbackRunnable).run();
    }

    void onSyncFailure() {
        boolean flag = BaseCondition.flag;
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

    public void commit(ResponseParser request) {
        synchronized (this) {
            this.retryCount = 0;
            ApptimizeLog.logInfo(logTag, strings[1]);
            this.currentState = this.pendingState;
            this.currentState.reset();
            this.currentState.flush();
        }
        this.eventDispatcher.trackEventAsync(request, "", null, true);
        try {
            this.jsonBridge.call(strings[2], Long.valueOf(checksum()), JsonUtils.toMap(request.toJson()));
        } catch (JSONException e) {
            ApptimizeLog.logForcedWarningWithThrowable(logTag, strings[0], e);
            this.environment.getErrorReporter().report(EventType2.ERROR, e);
        }
    }

    public void rollback() {
        Request rollbackRequest;
        PropertySource rollbackState;
        synchronized (this) {
            this.currentState.reset();
            this.currentState = this.baseState;
            rollbackState = this.currentState.get();
            rollbackRequest = null;
            if (rollbackState != null) {
                rollbackRequest = rollbackState.getRequest();
            }
        }
        if (rollbackRequest instanceof ResponseParser) {
            this.eventDispatcher.trackEventAsync((ResponseParser) rollbackRequest, rollbackState.getUserKey(), rollbackState.getUserProperties(), true);
        }
        this.jsonBridge.call(strings[10], Long.valueOf(checksum()), new Object[]{null});
    }

    public void applyRemoteData(Map<Object, Object> config) {
        if (config == null) {
            rollback();
            if (!BaseCondition.flag) {
                return;
            }
        }
        ResponseParser request = null;
        try {
            request = ResponseParser.fromJson(JsonUtils.toJson(config), this.environment);
        } catch (JSONException e) {
            ApptimizeLog.logForcedWarningWithThrowable(logTag, strings[13], e);
            this.environment.getErrorReporter().report(EventType2.ERROR, e);
        }
        if (request != null) {
            commit(request);
        }
    }

    synchronized void recordEvent(ResponseParser request, String userKey, String userAttributes, boolean callback, StateDelta fallbackRunnable, Set<Long> runnable, EvalContext evalContext, BaseRunnable fallback) {
        PropertySource session = this.currentState.get();
        PropertySource newSession = new PropertySource(this.appName, userKey, userAttributes, this.environment.getExecutor().currentTime(), request, runnable, DeviceIdentity.get(), true);
        if (callback || shouldReplace(session, newSession)) {
            int i = request.getRevision();
            runCallback(request, new RecordEventTask(this, i, newSession, request, fallbackRunnable, runnable, evalContext, fallback));
        } else {
            this.currentState.set(newSession);
            if (fallback != null) {
                fallback.run();
            }
        }
    }

    private static Map<String, Map<Object, Object>> toRawMaps(Map<String, ValueResult> wrappedMap) throws JSONException {
        Map<String, Map<Object, Object>> rawMap = new HashMap<>();
        boolean flag = BaseCondition.flag;
        for (Map.Entry<String, ValueResult> entry : wrappedMap.entrySet()) {
            rawMap.put(entry.getKey(), JsonUtils.toMap(entry.getValue().toJson()));
            if (flag) {
                return rawMap;
            }
        }
        return rawMap;
    }

    private Map<String, ValueResult> fromRawMaps(Map<String, Map<Object, Object>> rawMap) throws JSONException {
        Map<String, ValueResult> wrappedMap = new HashMap<>();
        boolean flag = BaseCondition.flag;
        for (Map.Entry<String, Map<Object, Object>> entry : rawMap.entrySet()) {
            try {
                wrappedMap.put(entry.getKey(), (ValueResult) HashUtil.parse(JsonUtils.toJson(entry.getValue()), this.environment));
                if (flag) {
                    return wrappedMap;
                }
            } catch (ClassCastException e) {
                throw new JSONException(e.getMessage());
            }
        }
        return wrappedMap;
    }

    private synchronized void storeSnapshot(Map<Object, Object> rawMap, Map<String, Map<Object, Object>> rawList, Map<String, Map<Object, Object>> rawMap2, Map<String, Long> rawSet, Set<Long> rawSet2, Set<String> variables, List<Object> rawMap3) {
        try {
            // never taken; keeps the ApiException handler below reachable for the compiler
            if (false) {
                throw (ApiException) null;
            }
            StateSnapshot oldSnapshot = this.currentSnapshot;
            this.currentSnapshot = new StateSnapshot(PropertySource.fromJson(JsonUtils.toJson(rawMap), this.environment), fromRawMaps(rawList), fromRawMaps(rawMap2), rawSet, rawSet2, variables, Flags.fromJsonArray(JsonUtils.toJsonArray(rawMap3)));
            dispatchSnapshotChange(oldSnapshot, this.currentSnapshot, SnapshotChangeType.RESTORED);
        } catch (JSONException e) {
            ApptimizeLog.logForcedWarningWithThrowable(logTag, strings[4], e);
            this.environment.getErrorReporter().report(EventType2.ERROR, e);
        } catch (ApiException e2) {
            ApptimizeLog.logForcedWarningWithThrowable(logTag, strings[3], e2);
            this.environment.getErrorReporter().report(EventType2.ERROR, e2);
        }
    }

    private synchronized void persistSnapshot(PropertySource session, Map<String, ValueResult> variables, Map<String, ValueResult> flags, Map<String, Long> wrappedMap, Set<Long> rawList, Set<String> wrappedMap2, List<Flags> rawMap) {
        StateSnapshot oldSnapshot = this.currentSnapshot;
        this.currentSnapshot = new StateSnapshot(session, variables, flags, wrappedMap, rawList, wrappedMap2, rawMap);
        dispatchSnapshotChange(oldSnapshot, this.currentSnapshot, SnapshotChangeType.COMPUTED);
        try {
            this.jsonBridge.call(strings[16], Long.valueOf(checksum()), JsonUtils.toMap(session.toJson()), toRawMaps(variables), toRawMaps(flags), wrappedMap, rawList, wrappedMap2, JsonUtils.toList(Flags.toJsonArray(rawMap)));
        } catch (JSONException e) {
            ApptimizeLog.logForcedWarningWithThrowable(logTag, strings[15], e);
            this.environment.getErrorReporter().report(EventType2.ERROR, e);
        }
    }

    private synchronized void processEvent(ResponseParser request, StateDelta fallbackRunnable, PropertySource runnable, Set<Long> evalContext, EvalContext fallback) {
        boolean flag = BaseCondition.flag;
        List<ResultEntry> removedVariables = new ArrayList<>(fallbackRunnable.getRemovedEntries());
        Map<Long, ResultEntry> replacedVariablesMap = fallbackRunnable.getEntries();
        this.deviceInfo.update(request.getDeviceProperties(), fallback);
        EvalContext evalContext2 = fallback.withDeviceProperties(this.deviceInfo.getProperties()).withSession(this.sessionInfo.current()).withRevision(request.getRevision());
        Map<String, ValueResult> variables = new HashMap<>();
        Map<String, ValueResult> flags2 = new HashMap<>();
        Map<String, Long> requestOptions = new HashMap<>();
        Map<Long, ResultEntry> dispatcherRequest = new HashMap<>();
        Set<Long> trackedKeysSet = new HashSet<>();
        Set<String> overriddenFlagsKeys = new HashSet<>();
        List<Flags> runnable2 = new ArrayList<>();
        TrackedKeys trackedKeys = TrackedKeys.create();
        boolean canceled = !allMatch(request.getConditions(), evalContext2);
        if (evalContext.isEmpty()) {
            buildVariantData(request, flags2, requestOptions, runnable2, evalContext2, this.environment);
        }
        Set<String> flagsKeys = collectMatchingKeys(request, evalContext, evalContext2);
        buildSnapshotData(request, replacedVariablesMap, dispatcherRequest, variables, trackedKeysSet, requestOptions, runnable2, trackedKeys, evalContext, evalContext2, this.appKey, this.userKey, this.environment);
        for (FlagRule check : request.getFlagRules()) {
            boolean checkTrigger = anyMatches(check.getAnyConditions(), evalContext2);
            if (checkTrigger || (allMatch(check.getAllConditions(), evalContext2) && !canceled)) {
                runnable2.add(check.getFlag());
            }
            if (flag) {
                break;
            }
        }
        for (Map.Entry<Long, ResultEntry> activeVariantsSet : replacedVariablesMap.entrySet()) {
            Long wrappedLong = activeVariantsSet.getKey();
            if (!dispatcherRequest.containsKey(wrappedLong)) {
                removedVariables.add(activeVariantsSet.getValue());
            }
            if (flag) {
                break;
            }
        }
        this.sdkParameters.apply(trackedKeys.build());
        persistSnapshot(runnable, variables, flags2, requestOptions, trackedKeysSet, flagsKeys, runnable2);
        publishState(new StateDelta(dispatcherRequest, removedVariables, -1L));
        ApptimizeLog.logForcedVerbose(logTag, strings[11] + flagsKeys);
        ApptimizeLog.logForcedInfo(logTag, strings[12]);
    }

    private static boolean anyMatches(List<TriggerCondition> conditions, EvalContext context) {
        boolean flag = BaseCondition.flag;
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

    private static boolean allMatch(List<TriggerCondition> conditions, EvalContext context) {
        boolean flag = BaseCondition.flag;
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

    private static Set<String> collectMatchingKeys(ResponseParser request, Set<Long> is, EvalContext evalContext) {
        KeyCollector collector = new KeyCollector();
        StaticKeysFilter staticKeysFilter = new StaticKeysFilter(is);
        KeyCollector._access$602(collector, staticKeysFilter);
        ActiveFilter activeFilter = new ActiveFilter(evalContext);
        KeyCollector._access$702(collector, activeFilter);
        HandlerChain chain = new HandlerChain(collector);
        chain.add(staticKeysFilter);
        chain.add(activeFilter);
        request.accept(chain);
        return KeyCollector._access$800(collector);
    }

    private static boolean shouldReplace(PropertySource active, PropertySource incoming) {
        if (active == null) {
            return true;
        }
        if (incoming.getRequest().getRevision() > active.getRequest().getRevision()) {
            return true;
        }
        if (!(active.getRequest() instanceof ResponseParser)) {
            return true;
        }
        if (!incoming.getUserKey().equals(active.getUserKey())) {
            return true;
        }
        return !incoming.getUserAttributes().equals(active.getUserAttributes());
    }

    private static void buildVariantData(ResponseParser request, Map<String, ValueResult> variables, Map<String, Long> wrappedDict, List<Flags> rawList, EvalContext evalContext, Analytics analytics) {
        VariantBuilder builder = new VariantBuilder(variables, wrappedDict, rawList, analytics);
        PrimaryKeySource primaryKeySource = new PrimaryKeySource();
        VariantBuilder._access$2102(builder, primaryKeySource);
        ActiveFilter activeFilter = new ActiveFilter(evalContext);
        VariantBuilder._access$2202(builder, activeFilter);
        request.accept(new VariantVisitor(builder).add(activeFilter).add(primaryKeySource));
    }

    private static void buildSnapshotData(ResponseParser request, Map<Long, ResultEntry> fallbackRunnable, Map<Long, ResultEntry> runnable, Map<String, ValueResult> evalContext, Set<Long> fallback, Map<String, Long> advancedRequest, List<Flags> dispatcherRequest, TrackedKeys trackedKeysSet, Set<Long> options, EvalContext keysSet, String v, String deviceId, Analytics analytics) {
        SnapshotWriter snapshotWriter = new SnapshotWriter(fallbackRunnable, runnable, fallback, evalContext, advancedRequest, dispatcherRequest, analytics);
        PrimaryKeysSource primaryKeysSource = new PrimaryKeysSource(null);
        TrackedKeysRecorder trackedKeysRecorder = new TrackedKeysRecorder(trackedKeysSet);
        ActiveFilter activeFilter2 = new ActiveFilter(keysSet);
        CombinedSink staticKeySource = new CombinedSink(snapshotWriter, trackedKeysRecorder);
        CombinedSink primarySource = new CombinedSink(primaryKeysSource, staticKeySource);
        TrackedSink trackedSink = new TrackedSink();
        StaticKeysFilter staticKeysFilter = new StaticKeysFilter(options);
        BasePrimaryKeySource basePrimaryKeySource = new BasePrimaryKeySource();
        VariantFilter activeFilter3 = new VariantFilter();
        SnapshotVisitor dispatcherRequest2 = new SnapshotVisitor(v, deviceId, primarySource);
        dispatcherRequest2.add(activeFilter2);
        dispatcherRequest2.add(staticKeysFilter);
        dispatcherRequest2.add(basePrimaryKeySource);
        dispatcherRequest2.add(trackedSink);
        dispatcherRequest2.add(activeFilter3);
        TrackedSink._access$1102(trackedSink, basePrimaryKeySource);
        TrackedSink._access$1202(trackedSink, activeFilter2);
        TrackedSink._access$1302(trackedSink, staticKeysFilter);
        BasePrimaryKeySource._access$1402(basePrimaryKeySource, dispatcherRequest2);
        PrimaryKeysSource._access$1502(primaryKeysSource, activeFilter2);
        PrimaryKeysSource._access$1602(primaryKeysSource, staticKeysFilter);
        PrimaryKeysSource._access$1702(primaryKeysSource, trackedSink);
        TrackedKeysRecorder._access$1802(trackedKeysRecorder, trackedSink);
        SnapshotWriter._access$1902(snapshotWriter, activeFilter3);
        SnapshotWriter._access$2002(snapshotWriter, trackedSink);
        request.accept(dispatcherRequest2);
    }

    public synchronized void addListener(StateListener variablesListener) {
        this.listeners.add(variablesListener);
    }

    private synchronized void publishState(final StateDelta state) {
        this.environment.getExecutor().post(MainThread.DEFAULT, new PublishStateTask(this, state));
        this.jsonBridge.call(strings[17], Long.valueOf(checksum()));
    }

    private synchronized void scheduleNotify() {
        this.environment.getExecutor().post(MainThread.DEFAULT, new NotifyListenersTask(this));
    }

    private synchronized void dispatchSnapshotChange(final StateSnapshot oldSnapshot, final StateSnapshot newSnapshot, final SnapshotChangeType snapshotChangeType) {
        this.environment.getExecutor().post(MainThread.DEFAULT, new SnapshotChangeTask(this, oldSnapshot, newSnapshot, snapshotChangeType));
    }

    final synchronized boolean hasPendingState() {
        return this.currentState != this.baseState;
    }

    public synchronized PropertySource getCurrentSession() {
        return this.currentState.get();
    }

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
    static void access$100(StateManager manager, Request request, StateDelta delta, PropertySource session, Set keys, EvalContext context) {
        manager.applyIfNewer(request, delta, session, keys, context);
    }

    static BaseRunnable access$200(Request request, Chain chain, BaseRunnable runnable) {
        return createCallback(request, chain, runnable);
    }

    static void access$500(StateManager manager, ResponseParser request, StateDelta delta, PropertySource session, Set keys, EvalContext context) {
        manager.processEvent(request, delta, session, keys, context);
    }
}
