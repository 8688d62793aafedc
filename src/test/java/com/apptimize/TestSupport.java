package com.apptimize;

import android.content.Context;

import com.apptimize.stubs.ConfigServerStub;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

// Setup shared by the tests.
final class TestSupport {
    private TestSupport() {
    }

    // The experiment manager as InitAction builds it, its state stored in the context's files.
    static ExperimentManager newManager(Context context) {
        Analytics platform = Apptimize.platform;
        WorkerHolder<Connection> events = InitAction.eventWorker(context);
        EventUploadQueue eventQueue = new EventUploadQueue(events, new PropertyStore(), platform.getClock(),
                new QueueRegistry(), platform, new PendingEventBuffer(events), null);
        StateStore session = new StateStore(InitAction.stateWorker(context, "session"), platform, false);
        platform.setStateStore(session);
        return new ExperimentManager(session, eventQueue, new CustomPropertyStore(),
                new MetricsStore(), new AttributeStore(), new FeatureFlagStore(), new TagStore(), new EnrollmentStore(),
                null, null, null, Collections.<Apptimize.OnExperimentsProcessedListener>emptyList(),
                new SdkConfig(new HashMap<String, Object>()), "device", "app-key", "user",
                new HashMap<String, Object>(), new HashMap<String, Object>(),
                InitAction.stateWorker(context, "snapshot"), InitAction.stateWorker(context, "pending"),
                new StaticKeysFilter(session.getState()),
                new UploadScheduler(new ApiClient(null, new SecureRandom(), null, "app-key", platform, null)), context,
                platform, new SdkParametersManager(platform, false), false, false);
    }

    // ApptimizeManager.isServiceProcess() names the current process through getSystemService(""), which is
    // null (hidden string): this sets its cached answer.
    static void setProcessCheck(boolean checked, boolean inService) throws Exception {
        Field c = ApptimizeManager.class.getDeclaredField("serviceChecked");
        Field u = ApptimizeManager.class.getDeclaredField("usingService");
        c.setAccessible(true);
        u.setAccessible(true);
        c.setBoolean(null, checked);
        u.setBoolean(null, inService);
    }

    // The configuration server stand-in, started, with the library's server address pointed at it.
    static ConfigServerStub startServer() throws IOException {
        ConfigServerStub server = new ConfigServerStub();
        server.start();
        ApiClient.setServerUrl(server.baseUrl());
        return server;
    }

    // The config cache's device sets share the preference key "" (hidden): forget them.
    static void clearDeviceSets(Context context) {
        PreferenceStore.getInstance().getPreferences(context).edit().remove("").commit();
    }

    // Forgets what a setup left in Apptimize's statics.
    static void resetStart() {
        Apptimize.activeConfig = null;
        Apptimize.sdkState = null;
        Apptimize.runtime = null;
        Apptimize.metadataLatch = new CountDownLatch(1);
        ApiClient.setServerUrl(null);
        ConfigFetcher.setRefreshing(true);
    }
}
