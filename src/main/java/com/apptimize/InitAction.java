/*
 * Upgrades the early ApptimizeCore into a full one, once. It builds the ExperimentManager through
 * newManager from the shared state and event workers, then a config fetcher and an editor
 * dispatcher around it, and publishes the new core. Sampling and method hooks start before any
 * view tree is built. With a runtime it also wires activity tracking, the dispatcher and a
 * ComponentTree to the lifecycle. The mode change and the config fetch run last.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// Builds the running library from InitTask's fields and sets it going: the event queue, the experiment
// manager, the configuration download, the editor connection and the view tree, joined to the lifecycle.
final class InitAction extends BaseRunnable {
    private static final String TAG = InitAction.class.getSimpleName();
    final InitTask task;

    InitAction(InitTask task) {
        this.task = task;
    }

    // A file of the library's storage, its directory made on first use.
    static WorkerHolder<File> stateWorker(Context context, String name) {
        // All state files share one directory named after this class under the app's files dir.
        // For example, name "x" gives files/com.apptimize.InitAction/x, and StateFile.create makes
        // the directory.
        return new StateFile(new File(context.getFilesDir(), InitAction.class.getName()), name);
    }

    // The stored event database, opened on first use.
    static WorkerHolder<EventStore> eventWorker(Context context) {
        return new EventFile(context);
    }

    // The experiment manager of the task's app, its session kept in `sessionFile` and its events in `events`.
    static ExperimentManager newManager(InitTask task, WorkerHolder<File> sessionFile, WorkerHolder<EventStore> events) {
        // Side effect: the session store is installed on the platform before the manager exists,
        // so platform code sees it from then on.
        Analytics platform = Apptimize.platform;
        Context context = task.context;
        EventUploadQueue eventQueue = new EventUploadQueue(events, new PropertyStore(), platform.getClock(),
                new QueueRegistry(), platform, new PendingEventBuffer(events), null);
        StateStore session = new StateStore(sessionFile, platform, false);
        platform.setStateStore(session);

        // stringPropertyNames covers only entries whose key and value are both strings, defaults
        // included. Other entries never reach SdkConfig.
        Map<String, Object> config = new HashMap<String, Object>();
        for (String name : task.configurableProperties.stringPropertyNames()) {
            config.put(name, task.configurableProperties.getProperty(name));
        }
        return new ExperimentManager(session, eventQueue, new CustomPropertyStore(),
                new MetricsStore(), new AttributeStore(), new FeatureFlagStore(), new TagStore(), new EnrollmentStore(),
                null, null, null,
                Collections.<Apptimize.OnExperimentsProcessedListener>emptyList(),
                new SdkConfig(config), DeviceIdentity.getDeviceId(), task.appKey, AppUtils.getStoredId(context),
                new HashMap<String, Object>(), new HashMap<String, Object>(),
                stateWorker(context, StateSnapshot.class.getName()), stateWorker(context, StateManager.class.getName()),
                new StaticKeysFilter(session.getForcedIds()), new UploadScheduler(task.apiClient), context, platform,
                task.sdkParametersManager, false, false);
    }

    @Override
    public void run() {
        // Proceeds only when an early core exists and has no store yet. Without a core, or after a
        // full core is in place, run returns at once, so a repeated run does nothing.
        ApptimizeCore early = Apptimize.activeCore;
        if (early == null || early.getStore() != null) {
            return;
        }
        Analytics platform = Apptimize.platform;
        Context context = task.context;
        boolean developerMode = task.developerModeChecker.isDeveloperMode();

        // A failed platform initialize is logged and does not stop the rest of the setup.
        try {
            platform.getManager().initialize(context);
        } catch (RuntimeException e) {
            // The process check names its service by a hidden string and can fail; the rest runs in this process.
            ApptimizeLog.logForcedErrorWithThrowable(TAG, task.appKey, e);
        }

        // Uses the Apptimize statics rather than the stateWorker and eventWorker factories above,
        // so this core shares the workers already created there.
        WorkerHolder<EventStore> events = Apptimize.eventWorker;
        ExperimentManager manager = newManager(task, Apptimize.stateWorker, events);

        ConfigFetcher fetcher = new ConfigFetcher(task.apiClient, manager, Apptimize.sdkState, platform);
        // The final flag is true unless developer mode is on and an editor server URL is set.
        MessageDispatcher dispatcher = new MessageDispatcher(task.appKey, DeviceIdentity.getDeviceId(),
                AppUtils.getSdkVersion(), task.options.getEditorServerUrl(), new ConnectionManager().getConnector(),
                new ConfigManager(fetcher, manager), manager, platform,
                !developerMode || task.options.getEditorServerUrl() == null);

        ApptimizeCore core = new ApptimizeCore(manager, dispatcher, platform, context, task.appKey,
                Apptimize.stateWorker, events, task.options, task.configurableProperties, early.isDebugMode());
        // The new core is published before the event log is flushed into it, so events queued
        // during startup reach this core.
        Apptimize.activeCore = core;
        platform.getEventLog().flush(core);
        if (Apptimize.sdkState != null) {
            Apptimize.sdkState.flushEvents(platform);
        }
        // The manager's callbacks are registered on the shared lifecycle listener before sampling
        // and hooks start.
        manager.registerCallbacks(Apptimize.lifecycleListener);

        // Sampling, then method hooks, which read it: not forced (as the start below), enabled as the SDK state is
        SamplingManager.initialize(context, DeviceIdentity.getDeviceId(), new StartSamplingSource(false, Apptimize.sdkState));
        // Method hooks first: the view tree listens to them only when they are installed
        HookManager.start(context, platform, false, task.appKey, AppUtils.getStoredId(context));

        // Without a runtime there is no activity tracking, dispatcher attachment or view tree, but
        // the mode change and the config fetch still run.
        ApptimizeRuntime runtime = Apptimize.runtime;
        if (runtime != null) {
            ActivityRunner runner = new ActivityRunner();
            runtime.addListener(new TrackerAdapter(runner, null));
            dispatcher.attach(runtime);
            // The tree reference is not kept. It receives RuntimeSource, so the callbacks it adds
            // become listeners of the runtime.
            new ComponentTree(context.getClassLoader(), new RuntimeSource(runtime), dispatcher, platform, manager,
                    runner, new ResourceHost(context), false);
        }

        new ModeChangeTask(developerMode).run();
        ApptimizeLog.logDebug(TAG, task.appKey);
        // The fetch starts only after the manager, core, hooks and view tree exist, so a
        // downloaded config finds them in place.
        fetcher.start();
    }

    // Registers the view tree's callbacks with the app's activity callbacks.
    static final class RuntimeSource implements LifecycleSource {
        /**
         * Adapts ApptimizeRuntime to LifecycleSource by registering each callback as a runtime
         * listener.
         */
        private final ApptimizeRuntime runtime;

        RuntimeSource(ApptimizeRuntime runtime) {
            this.runtime = runtime;
        }

        @Override
        public void addCallback(ActivityListener callback) {
            runtime.addListener(callback);
        }
    }

    // A file of the library's storage in `dir`, which is made on first use.
    static final class StateFile extends WorkerHolder<File> {
        private final File dir;
        private final String name;

        StateFile(File dir, String name) {
            this.dir = dir;
            this.name = name;
        }

        @Override
        public File create() {
            // The mkdirs result is ignored: an existing directory is fine, and every create call
            // tries again.
            dir.mkdirs();
            return new File(dir, name);
        }
    }

    // The event database in the app's files.
    static final class EventFile extends WorkerHolder<EventStore> {
        private final Context context;

        EventFile(Context context) {
            this.context = context;
        }

        @Override
        public EventStore create() {
            // The event database file is named after EventDatabase's class name inside the app's
            // files dir.
            return new EventDatabase(new File(context.getFilesDir(), EventDatabase.class.getName()));
        }
    }
}
