/*
 * Static entry points for the app. setup validates the key, builds a first core and the activity
 * listener, queues SetupTask and may block until the first configuration arrives; the setup tasks
 * later call setupStorage, completeSetup, notifyInitialized or disable. Every other call goes
 * through ready(), which gives null until the experiment manager exists. Until then, calls do
 * nothing or return defaults, and listeners registered that early are dropped.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

// The class an app calls: setup, code-block tests, variables, events, attributes, user id and listeners.
public class Apptimize {
    static final String TAG = Apptimize.class.getSimpleName();

    // The running library, made by setup; null before.
    static volatile ApptimizeCore activeCore;
    // The environment the library's parts share.
    static final Analytics platform = new CoreFactory().get();
    // The SDK state kept across runs (blocked or disabled devices); made by setup.
    static volatile ConfigCache sdkState;
    // Released when the first configuration has arrived (or the SDK is disabled).
    static volatile CountDownLatch metadataLatch = new CountDownLatch(1);
    // Handed to ApiClient by SetupSequenceTask; nothing sets it and ApiClient does not read it.
    static Object transport;
    static Map<String, Object> valueCache = new HashMap<String, Object>();
    static Object cachedState;
    // The app's activity callbacks, once setup has registered for them.
    static ApptimizeRuntime runtime;
    static AppLifecycleListener lifecycleListener;
    // The stored session state and the event database, opened by the core's initialize().
    static WorkerHolder<File> stateWorker;
    static WorkerHolder<EventStore> eventWorker;

    public enum IsFirstTestRun { YES, NO }

    public enum UnenrollmentReason { CUSTOMER_USER_ID_CHANGED }

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, IsFirstTestRun isFirstTestRun);
    }

    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    // ---- setup ----

    public static void setup(Context context, String appKey) {
        setup(context, appKey, null, null);
    }

    public static void setup(Context context, String appKey, ApptimizeOptions options) {
        setup(context, appKey, options, null);
    }

    public static void setup(Context context, String appKey, ApptimizeOptions options, Properties properties) {
        // A null, empty or all-blank key, such as "  " (trimmed to length 0), is logged, and setup
        // stops without creating anything.
        if (appKey == null || appKey.trim().length() == 0) {
            ApptimizeLog.logForcedError(TAG, String.valueOf(appKey));
            return;
        }
        if (options == null) {
            options = new ApptimizeOptions();
        }
        if (properties == null) {
            properties = new Properties();
        }
        if (options.getLogLevel() != null) {
            ApptimizeLog.setLogLevel(options.getLogLevel());
        }
        // The application context is preferred so that the core does not hold on to an activity;
        // the given context is used only when the application context is null.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ApptimizeCore current = activeCore;
        if (current != null) {
            // After a first setup, a call with a different key is refused and only logged.
            if (!appKey.equals(current.getKey())) {
                ApptimizeLog.logForcedError(TAG, appKey);
                return;
            }
            // A second setup with the same key only reads the stored state again.
            TaskDispatcher.dispatch(new SetupTask(false));
            return;
        }
        // A new latch, so a release from an earlier disable or configuration cannot let this
        // setup's wait pass at once.
        metadataLatch = new CountDownLatch(1);
        // Without a server URL in the options, any value set earlier stays in place.
        if (options.getServerUrl() != null) {
            ApiClient.setServerUrl(options.getServerUrl());
        }
        // The core first holds only what SetupSequenceTask reads; InitAction replaces it with the full one.
        stateWorker = InitAction.stateWorker(appContext, StateStore.class.getName());
        eventWorker = InitAction.eventWorker(appContext);
        activeCore = new ApptimizeCore(null, null, platform, appContext, appKey, stateWorker, eventWorker,
                options, properties, AppUtils.isDebuggable(appContext, platform));
        lifecycleListener = new AppLifecycleListener();
        // When getInstance returns null, the listener is never registered, so activity resumes do
        // not reach it and it never marks an activity as shown.
        runtime = ApptimizeRuntime.getInstance(appContext);
        if (runtime != null) {
            runtime.addListener(lifecycleListener);
        }
        // Queued before the wait begins, so the setup work is already pending while the caller
        // blocks.
        TaskDispatcher.dispatch(new SetupTask(true));
        waitForMetadata(options);
    }

    // Setup from a Properties set alone: the app key and the rest are read from it.
    public static void setup(Context context, Properties properties) {
        // None of the checks above run on this path; the key and options are read from the
        // properties inside ConfigurableSetupTask.
        TaskDispatcher.dispatch(new ConfigurableSetupTask(properties, context));
    }

    // Called by SetupSequenceTask: makes the SDK state kept across runs (blocked or disabled devices).
    static void setupStorage(Context context, String storedKey, boolean developerMode) {
        // A stored key that differs from the current one is only logged; the state is built either
        // way.
        if (storedKey != null && !storedKey.equals(activeCore.getKey())) {
            ApptimizeLog.logLocalDebug(TAG, storedKey);
        }
        // The same state object becomes both sdkState and the environment's configuration, so both
        // paths read one instance.
        ConfigCache state = new ConfigCache(context, platform, true, developerMode);
        sdkState = state;
        platform.setConfig(state);
    }

    static ConfigRecord buildConfigRecord(Properties properties) throws ConfigException {
        // A ConfigException from reading either value is passed on to the caller.
        return new ConfigRecord(ApptimizeCore.getTimeoutMillis(properties), ApptimizeCore.getFlushIntervalMillis(properties));
    }

    static void completeSetup(Context context, String appKey, String storedKey, ApiClient apiClient,
                              DeveloperModeChecker developerModeChecker, ApptimizeOptions options,
                              Properties properties, SdkParametersManager sdkParametersManager) {
        // Only queues InitTask with all the setup values; note that the argument order differs
        // from this method's.
        TaskDispatcher.dispatch(new InitTask(appKey, context, properties, options, apiClient, storedKey,
                sdkParametersManager, developerModeChecker));
    }

    // The first configuration is in: setup may stop waiting.
    static void notifyInitialized() {
        // countDown on an already released latch does nothing, so repeated calls are harmless.
        metadataLatch.countDown();
    }

    // The SDK is switched off for this run.
    static void disable() {
        ConfigCache state = sdkState;
        if (state != null) {
            // A null state is skipped; the dispatcher is then disabled and the latch released, so
            // a setup waiting for the configuration returns.
            state.setInitialized(true);
        }
        ApptimizeCore core = activeCore;
        if (core != null && core.getMessageDispatcher() != null) {
            core.getMessageDispatcher().setDisabled(true);
        }
        metadataLatch.countDown();
    }

    static void logWarning(String message) {
        ApptimizeLog.logWarning(TAG, message);
    }

    // The core once setup has built the experiment manager; null before.
    private static ApptimizeCore ready() {
        ApptimizeCore core = activeCore;
        // A core that has no experiment manager yet counts as not ready.
        return core == null || core.getStore() == null ? null : core;
    }

    // Whether the library is set up, its hooks are in place and it is not disabled.
    public static boolean isReady() {
        if (ready() == null) {
            return false;
        }
        // The result starts as true; the check task can set it to false before it is read.
        AtomicBoolean result = new AtomicBoolean(true);
        TaskDispatcher.runAndWait(new ReadyCheckTask(result));
        return result.get();
    }

    // Blocks for at most timeoutMillis (at most 5000) until the first configuration has arrived,
    // while no activity has been shown yet.
    public static void waitForMetadata(long timeoutMillis) {
        // The timeout travels in a fresh options object whose other settings are the defaults.
        waitForMetadata(new ApptimizeOptions().setUpdateMetadataTimeout(timeoutMillis));
    }

    private static void waitForMetadata(ApptimizeOptions options) {
        // Runs on the calling thread with the start time taken now, so the timeout counts from
        // this call; the exception describes the missing configuration.
        new MetadataWaitTask(new ApptimizeSession(options, new IllegalStateException(TAG + ": no configuration yet")),
                platform.getClock().now()).run();
    }

    // ---- code-block tests and variables ----

    // Runs the variant method the configuration chose for the named code block, baseline() otherwise.
    public static void runTest(String codeBlockName, ApptimizeTest test) {
        ApptimizeCore core = ready();
        RuntimeException thrown;
        if (core == null) {
            // Without a ready core, invokeTest gets nulls in place of the core's other arguments.
            thrown = ApptimizeCore.invokeTest(test, null, codeBlockName, null);
        } else {
            thrown = core.runTestFromKey(codeBlockName, test);
        }
        // Exceptions from the app's test code come back as a return value and are rethrown here,
        // so the app sees its own exception.
        if (thrown != null) {
            throw thrown;
        }
    }

    static <T> T getVariableValue(ApptimizeVar<T> variable) {
        ApptimizeCore core = ready();
        // The variable's default value is returned until the core is ready.
        return core == null ? variable.getDefaultValue() : core.getVariableValue(variable);
    }

    // ---- events and metrics ----

    public static void track(String eventName) {
        // The empty map is immutable, so the event carries no attributes.
        track(eventName, Collections.<String, Object>emptyMap());
    }

    public static void track(String eventName, Map<String, Object> attributes) {
        ApptimizeCore core = ready();
        if (core != null) {
            // Events named by the app are tracked as EventType.CUSTOM.
            core.trackEvent(eventName, EventType.CUSTOM, attributes);
        }
    }

    /**
     * Passing a value turns the call into a metric: it goes to recordMetric, not to trackEvent.
     */
    public static void track(String eventName, double value) {
        ApptimizeCore core = ready();
        if (core != null) {
            core.recordMetric(eventName, value);
        }
    }

    public static void incrementMetric(String metricName) {
        ApptimizeCore core = ready();
        if (core != null) {
            core.incrementMetric(metricName);
        }
    }

    public static void setMetric(String metricName, double value) {
        ApptimizeCore core = ready();
        if (core != null) {
            core.setMetric(metricName, value);
        }
    }

    // ---- attributes ----

    public static void setUserAttribute(String name, Object value) {
        ApptimizeCore core = ready();
        if (core != null) {
            // A single attribute set here is always stored as a USER attribute.
            core.setAttribute(AttributeType.USER, name, value);
        }
    }

    public static void setUserAttributes(Map<String, Object> attributes) {
        ApptimizeCore core = ready();
        if (core != null) {
            core.setUserAttributes(attributes);
        }
    }

    public static void setAttributes(AttributeType type, Map<String, Object> attributes) {
        ApptimizeCore core = ready();
        if (core != null) {
            core.addAttributes(type, attributes);
        }
    }

    public static void clearAttributes(AttributeType type) {
        ApptimizeCore core = ready();
        if (core != null) {
            core.clearAttributes(type);
        }
    }

    public static Object getUserAttribute(String name) {
        ApptimizeCore core = ready();
        return core == null ? null : core.getAttribute(AttributeType.USER, name);
    }

    public static Object getAttribute(String name) {
        ApptimizeCore core = ready();
        return core == null ? null : core.getAttribute(name);
    }

    public static Map<String, Object> getAttributes(AttributeType type) {
        ApptimizeCore core = ready();
        // Returns an empty immutable map before the core is ready, whereas getTestInfo and
        // getEnrollmentData return null in that case.
        return core == null ? Collections.<String, Object>emptyMap() : core.getAttributes(type);
    }

    // ---- identity ----

    public static void setCustomerUserId(String userId) {
        // Unlike the other calls, this one does not check ready(); it waits until the dispatcher
        // task has taken the id.
        TaskDispatcher.runAndWait(new SetUserIdDispatchTask(userId));
    }

    public static String getCustomerUserId() {
        ApptimizeCore core = ready();
        return core == null ? null : core.getUserId();
    }

    public static String getSessionId() {
        AtomicReference<Object> value = new AtomicReference<Object>();
        // The task fills the reference; its value is cast to String and may be null.
        TaskDispatcher.runAndWait(new GetSessionIdTask(null, value));
        return (String) value.get();
    }

    // ---- test info and listeners ----

    public static Map<String, ApptimizeTestInfo> getTestInfo() {
        ApptimizeCore core = ready();
        return core == null ? null : core.getTestInfos();
    }

    public static Map<Long, Map<String, Object>> getEnrollmentData() {
        ApptimizeCore core = ready();
        return core == null ? null : core.getExperimentData();
    }

    public static void setOnExperimentRunListener(OnExperimentRunListener listener) {
        ApptimizeCore core = ready();
        if (core != null) {
            // Before the core is ready the listener is dropped, not kept for later; the same holds
            // for the other listener calls.
            core.addExperimentRunListener(listener);
        }
    }

    public static void setOnTestRunListener(OnTestRunListener listener) {
        ApptimizeCore core = ready();
        if (core != null) {
            core.addTestRunListener(listener);
        }
    }

    public static void setOnTestEnrollmentChangedListener(OnTestEnrollmentChangedListener listener) {
        ApptimizeCore core = ready();
        if (core != null) {
            core.addEnrollmentListener(listener);
        }
    }

    public static void addOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        ApptimizeCore core = ready();
        if (core != null) {
            core.addExperimentsListener(listener);
        }
    }

    /**
     * Removal before the core is ready does nothing.
     */
    public static void removeOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        ApptimizeCore core = ready();
        if (core != null) {
            core.removeExperimentsListener(listener);
        }
    }
}
