/*
 * Tests MessageDispatcher's link to the editor against an EditorServerStub that is started fresh
 * for each test. The dispatcher opens its transport only while some activity is in the foreground
 * and it is neither disabled nor stopped. Once open, it sends its identity first and then acts on
 * commands, such as the one that makes CountingConfig refresh. The dispatcher answers
 * asynchronously, so the tests observe it through the stub's connection and message counts, waited
 * for with timeouts.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.apptimize.stubs.EditorServerStub;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// The connection to the editor.
@RunWith(RobolectricTestRunner.class)
public class EditorConnectionTest {
    private EditorServerStub server;
    /**
     * Shared by the dispatchers newDispatcher builds; its latch records one refresh.
     */
    private final CountingConfig config = new CountingConfig();

    // The configuration the commands act on; the experiment manager behind it needs the whole setup,
    // so this one only counts refreshes and keeps the dispatcher's listener.
    static final class CountingConfig extends ConfigManager {
        final CountDownLatch refreshed = new CountDownLatch(1);

        CountingConfig() {
            super(null, null);
        }

        void refresh() {
            refreshed.countDown();
        }

        /**
         * Left empty, so the dispatcher's registration changes nothing in this configuration.
         */
        void addListener(EditorEventForwarder listener) {
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new EditorServerStub();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private MessageDispatcher newDispatcher(boolean disabled) {
        // The last argument is the disabled flag. The fixed app key, device id and version are
        // what the identity assertions match.
        return new MessageDispatcher("app-key", "device-1", "1.2.3", server.url(), new PlainSocketConnector(null),
                config, null, Apptimize.platform, disabled);
    }

    @Test
    public void foregroundDispatcherConnectsSendsItsIdentityAndTakesCommands() throws Exception {
        MessageDispatcher dispatcher = newDispatcher(false);
        dispatcher.attach(new ApptimizeRuntime(RuntimeEnvironment.getApplication(), getClass().getClassLoader()));
        // Attached, but with no activity started yet, so no connection may open within 200 ms.
        assertEquals(0, server.awaitConnections(1, 200));

        // an activity in the foreground lifts the suspension: the transport opens
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(1, server.awaitConnections(1, 5000));

        List<String> sent = server.awaitMessages(1, 5000);
        assertEquals(1, sent.size());
        // the identity goes in the envelope, whose keys are hidden ("")
        JSONObject identity = new JSONObject(sent.get(0)).getJSONObject("");
        assertEquals("app-key", identity.getString("appKey"));
        assertEquals("device-1", identity.getString("deviceId"));
        assertEquals("1.2.3", identity.getString("version"));
        assertTrue(dispatcher.isConnected());

        // the command's method is read under a hidden key (""), which matches the first branch:
        // the configuration is downloaded again
        server.send(new JSONObject().put("method", "anything").toString());
        // The latch opens at the first refresh, and the five-second wait covers the round trip
        // through the stub.
        assertTrue(config.refreshed.await(5, TimeUnit.SECONDS));

        // messages queued for the editor wait for its "connected" command
        dispatcher.sendIdentity("user-1");
        // Still one message after 300 ms: the stub never sends "connected", so the identity for
        // user-1 stays queued.
        assertEquals(1, server.awaitMessages(2, 300).size());

        // a pause and resume inside the foreground keeps the connection: no second identity
        activity.pause().resume();
        assertEquals(1, server.awaitMessages(2, 300).size());
        assertTrue(dispatcher.isConnected());

        // the last started activity stops (the app goes to the background): the connection closes
        activity.pause().stop();
        awaitConnected(dispatcher, false);
        // an activity starts again: it opens again
        activity.start();
        // The connection count is cumulative, so two means exactly one new connection after the
        // reopen.
        assertEquals(2, server.awaitConnections(2, 5000));
        awaitConnected(dispatcher, true);
    }

    /**
     * Polls every 10 ms for up to five seconds and then asserts, so a timeout fails with the
     * actual state instead of hanging.
     */
    private static void awaitConnected(MessageDispatcher dispatcher, boolean connected) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (dispatcher.isConnected() != connected && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(connected, dispatcher.isConnected());
    }

    @Test
    public void disabledOrStoppedDispatcherStaysClosed() throws Exception {
        MessageDispatcher dispatcher = newDispatcher(true);
        // Lifting the suspension alone does not open a dispatcher built disabled.
        dispatcher.setSuspended(false);
        assertEquals(0, server.awaitConnections(1, 300));

        // Once stopped, clearing disabled still opens no connection within 300 ms.
        dispatcher.stop();
        dispatcher.setDisabled(false);
        assertEquals(0, server.awaitConnections(1, 300));
        assertFalse(dispatcher.isConnected());
    }
}
