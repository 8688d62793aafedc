/*
 * Static helpers shared by the tests. They build an ExperimentManager the way the start does, and
 * fill private fields and caches by reflection where startup leaves them unusable. They also start
 * the config server stub with the library pointed at it, clear stored device sets, and put
 * Apptimize's statics back after a test. The server URL, process-check cache and Apptimize fields
 * are global, so a test that changes them must call resetStart or setProcessCheck(false, false)
 * afterwards. Recorder turns each library callback into one string in seen.
 */
package com.apptimize;

import android.content.Context;

import com.apptimize.stubs.ConfigServerStub;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

// Setup shared by the tests.
final class TestSupport {
    /**
     * Holds only static helpers; it is never instantiated.
     */
    private TestSupport() {
    }

    // The experiment manager as the start builds it, for "app-key"; its user is anonymous (the device id).
    static ExperimentManager newManager(Context context) {
        return newManager(context, new SdkParametersManager(Apptimize.platform, false));
    }

    /**
     * Callers pass their own parameters manager to read back the values the manager records.
     */
    static ExperimentManager newManager(Context context, SdkParametersManager params) {
        DeviceIdentity.initialize(ContextInfo.from(context));
        // The same "app-key" is given to the task and to the ApiClient.
        InitTask task = new InitTask("app-key", context, new Properties(), new ApptimizeOptions(),
                new ApiClient(null, new SecureRandom(), null, "app-key", Apptimize.platform, null), null, params, null);
        // The state worker is named "session"; the manager is built from the task with its state
        // and event workers.
        return InitAction.newManager(task, InitAction.stateWorker(context, "session"), InitAction.eventWorker(context));
    }

    // StateManager finds its replicated methods by hidden names (""), so its bridge stays null and state
    // changes stop there: this gives it the bridge its BridgeBuilder makes.
    static ExperimentManager withBridge(ExperimentManager manager) throws Exception {
        StateManager state = (StateManager) field(ExperimentManager.class, "experimentState").get(manager);
        Field bridge = field(StateManager.class, "jsonBridge");
        // Only a missing bridge is replaced, so calling this twice or on a manager that already
        // has one changes nothing. It returns the same manager for chaining.
        if (bridge.get(state) == null) {
            bridge.set(state, new BridgeBuilder(state).build(Apptimize.platform.getManager()));
        }
        return manager;
    }

    // ApptimizeManager.isServiceProcess() names the current process through getSystemService(""), which is
    // null (hidden string): this sets its cached answer.
    static void setProcessCheck(boolean checked, boolean inService) throws Exception {
        // The null receiver means these are static fields. With serviceChecked true, usingService
        // is the answer returned from then on.
        field(ApptimizeManager.class, "serviceChecked").setBoolean(null, checked);
        field(ApptimizeManager.class, "usingService").setBoolean(null, inService);
    }

    // A private field, made accessible.
    static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones, and
        // throws NoSuchFieldException otherwise.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    // The configuration server stand-in, started, with the library's server address pointed at it.
    static ConfigServerStub startServer() throws IOException {
        ConfigServerStub server = new ConfigServerStub();
        // The server must be started before baseUrl is read.
        server.start();
        // This is global and stays set until resetStart clears it.
        ApiClient.setServerUrl(server.baseUrl());
        return server;
    }

    // The config cache's device sets share the preference key "" (hidden): forget them.
    static void clearDeviceSets(Context context) {
        // commit writes synchronously, so reads later in the same test see the key removed.
        PreferenceStore.getInstance().getPreferences(context).edit().remove("").commit();
    }

    // Forgets what a setup left in Apptimize's statics.
    static void resetStart() {
        Apptimize.activeCore = null;
        Apptimize.sdkState = null;
        Apptimize.runtime = null;
        // A fresh latch with a count of one, so the next setup starts with metadata not yet
        // arrived.
        Apptimize.metadataLatch = new CountDownLatch(1);
        ApiClient.setServerUrl(null);
        // Puts the fetcher's refreshing switch back to true for the next test.
        ConfigFetcher.setRefreshing(true);
    }

    // Writes down what each of the library's listeners is told, one line a call.
    static final class Recorder implements Apptimize.OnExperimentRunListener, Apptimize.OnTestRunListener,
            Apptimize.OnTestEnrollmentChangedListener, Apptimize.OnExperimentsProcessedListener, TestEventListener {
        /**
         * One entry per callback, in the order received.
         */
        final List<String> seen = new ArrayList<String>();

        public void onExperimentRun(String experimentName, String variantName, boolean firstRun) {
            seen.add("run " + experimentName + " " + variantName + " " + firstRun);
        }

        public void onTestRun(ApptimizeTestInfo testInfo, Apptimize.IsFirstTestRun isFirstTestRun) {
            // The second part is the enum's name for whether this was the first run.
            seen.add("test " + testInfo.getTestName() + " " + isFirstTestRun);
        }

        public void onEnrolledInTest(ApptimizeTestInfo testInfo) {
            seen.add("in " + testInfo.getTestName());
        }

        public void onUnenrolledInTest(ApptimizeTestInfo testInfo, Apptimize.UnenrollmentReason reason) {
            // The unenrollment reason comes first, then the test name.
            seen.add(reason + " " + testInfo.getTestName());
        }

        public void onExperimentsProcessed() {
            seen.add("processed");
        }

        /**
         * Ignored, so test changes never appear in seen.
         */
        public void onTestChanged(long testId) {
        }

        public void onEvent(String eventName, EventType type, Map<String, Object> attributes) {
            // Formatted as name:TYPE, for example checkout followed by the event type.
            seen.add(eventName + ":" + type);
        }
    }
}
