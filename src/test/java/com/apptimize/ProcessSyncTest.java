/*
 * Tests play several app processes inside one Robolectric process by switching the pid that
 * ShadowProcess reports, with a single ApptimizeService broker behind them. setUp fixes the
 * process check, binds the platform's manager to HostBinder, points HostBinder at the real
 * service's onBind binder, and then drains the main looper so the connection completes. The lock
 * test reads the broker's answers from LockListener's queue, waiting at most five seconds for
 * each. The other tests cover a late client learning that tracking is disabled, a refused hello
 * unblocking later sends, and checksum replay and mismatch reporting. tearDown resets the statics
 * the tests change.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

// Keeping the app's processes in step through ApptimizeService.
@RunWith(RobolectricTestRunner.class)
public class ProcessSyncTest {
    /**
     * Two arbitrary pids. HUB_PID is current while setUp initializes, so it is the process that is
     * bound first.
     */
    private static final int HUB_PID = 1001;
    private static final int OTHER_PID = 1002;

    private Application app;
    private ApptimizeManager manager;
    private final LockListener lockListener = new LockListener();
    private final HostBinder hostBinder = new HostBinder();

    // Records the broker's answers to lock requests.
    static final class LockListener implements SessionLockListener {
        /**
         * A blocking queue lets nextAnswer wait for an answer instead of checking once.
         */
        final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

        /**
         * A grant is recorded as "granted"; a timeout, which stands for a refusal, as "refused".
         */
        public void onStateChange() {
            answers.add("granted");
        }

        public void onTimeout() {
            answers.add("refused");
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Set before initialize, so the first binding comes from HUB_PID.
        ShadowProcess.setPid(HUB_PID);
        // isServiceProcess() names the current process through getSystemService(""), which is null
        // (hidden string): the test gives its cached answer, "this is the service's process".
        TestSupport.setProcessCheck(true, true);
        // the manager of the platform, whose messenger the service hands out; initialize makes a new
        // broker and a new connection each time
        manager = Apptimize.platform.getManager();
        // the host's part: bindService reaches the binder the project's service returns from onBind
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class), hostBinder);
        // initialize binds while hostBinder.onBind is still null; the next two lines fill it in
        // before the looper delivers the connection.
        manager.initialize(app);
        hostBinder.onBind = Robolectric.buildService(ApptimizeService.class).get().onBind(new Intent(app, ApptimizeService.class));
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() throws Exception {
        // Clears the cached process answer so later test classes do not inherit it.
        TestSupport.setProcessCheck(false, false);
        // start counts this latch down, so each test needs a fresh one to await.
        Apptimize.metadataLatch = new CountDownLatch(1);
        DebugFlags.debugEnabled = false;
    }

    // Robolectric answers a binding with the binder registered when bindService is called, but the
    // broker behind the service only exists once initialize (which binds) has run: this binder
    // hands the connection over to the one the service returns from onBind.
    static final class HostBinder extends Binder {
        IBinder onBind;

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            // Delegates to the service's binder. Called before setUp assigns onBind, this throws
            // NullPointerException.
            return onBind.queryLocalInterface(descriptor);
        }
    }

    // A service that refuses every call.
    static final class RefusingBinder extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Every transaction throws, so any Messenger.send through this binder fails with
            // RemoteException.
            throw new RemoteException("refused");
        }
    }

    // Sends one message through a transport.
    static final class SendTask implements Runnable {
        final ServiceEventTransport transport;

        SendTask(ServiceEventTransport transport) {
            this.transport = transport;
        }

        public void run() {
            // An empty message, enough to show whether sendMessage returns.
            transport.sendMessage(Message.obtain());
        }
    }

    private String nextAnswer() throws InterruptedException {
        // Returns null after five seconds, so a missing answer fails the assertEquals instead of
        // hanging the test.
        return lockListener.answers.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void lockIsGrantedToOneOwnerAndRefusedToAnother() throws Exception {
        // Registers the listener that receives the answers to this manager's lock requests.
        manager.submit(lockListener);
        manager.flush();
        assertEquals("granted", nextAnswer());
        // the owner may ask again
        manager.flush();
        assertEquals("granted", nextAnswer());

        // From here on, requests come from a second owner while HUB_PID still holds the lock.
        ShadowProcess.setPid(OTHER_PID);
        manager.flush();
        assertEquals("refused", nextAnswer());
        // a release by a process that does not hold the lock changes nothing
        manager.pause();
        // The OTHER_PID pause above released nothing, so the request is still refused.
        manager.flush();
        assertEquals("refused", nextAnswer());

        ShadowProcess.setPid(HUB_PID);
        // A release by the holder frees the lock, so the next request from OTHER_PID is granted.
        manager.pause();
        ShadowProcess.setPid(OTHER_PID);
        manager.flush();
        assertEquals("granted", nextAnswer());
    }

    @Test
    public void disablingReachesClientsThatRegisterLater() throws Exception {
        manager.start();
        // The latch is counted down by the start path; await returns false if that takes more than
        // five seconds.
        assertTrue(Apptimize.metadataLatch.await(5, TimeUnit.SECONDS));

        // another process connects after the hub was told to disable
        ShadowProcess.setPid(OTHER_PID);
        ServiceEventTransport other = new ServiceEventTransport(manager, app, Apptimize.platform.getErrorReporter());
        // A new transport starts disabled; only the broker's message can turn this on.
        assertFalse(other.enabled);
        other.bind();
        ShadowLooper.idleMainLooper();
        // enabled changes asynchronously after binding, so the test polls every 10 ms for up to
        // five seconds.
        long end = System.currentTimeMillis() + 5000;
        while (!other.enabled && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(other.enabled);
    }

    // A process other than the service's keeps its stub messenger. A hello that the service refuses
    // ends the wait for the connection: a later message fails on its own instead of waiting for ever.
    @Test
    public void clientProcessKeepsItsMessengerAndARefusedHelloEndsTheWait() throws Exception {
        // Second argument false: this process is not the service's, so the client keeps its own
        // messenger.
        TestSupport.setProcessCheck(true, false);
        ApptimizeManager client = new ApptimizeManager(Apptimize.platform.getErrorReporter());
        client.initialize(app);
        assertNotNull(client.getMessenger());

        ServiceEventTransport transport = new ServiceEventTransport(client, app, Apptimize.platform.getErrorReporter());
        // Assigned directly, so no binding happens and every send reaches the refusing binder.
        transport.serviceMessenger = new Messenger(new RefusingBinder());
        transport.sendHello();
        // Sent on its own thread so that a blocking send shows up as a live thread after the
        // five-second join, not as a hung test.
        Thread sender = new Thread(new SendTask(transport));
        sender.start();
        sender.join(5000);
        assertFalse(sender.isAlive());
    }

    // A copy of state whose checksum is the number of times its method ran.
    static class Counter implements LifecycleComponent {
        int calls;

        void bump(Integer by) {
            calls += by;
        }

        public void onStart() {
        }

        public void onStop() {
        }

        public void onRelease() {
        }

        /**
         * Grows with the total passed to bump: after bump(2) it is 102.
         */
        public long checksum() {
            return 100 + calls;
        }
    }

    @Test
    public void checksumReportedByAClientReachesTheBrokerAndAMismatchIsReported() throws Exception {
        // Turned back off in tearDown.
        DebugFlags.debugEnabled = true;
        Counter counter = new Counter();
        // Every Bundle key is "", so only the arguments survive the trip: the broker reads the
        // variable's and the call's names as null and the checksum as 0. The copy is registered
        // under the name the broker reads.
        new ReplicatedState(null, counter, new BridgeBuilder(counter).register(null, Counter.class.getDeclaredMethod("bump", Integer.class)), manager);

        // Reported from this (the service's) process: handed to the broker at once. After the
        // mismatch the broker tells the other processes through pruneDeadClients, whose
        // getSystemService("") is null (hidden string).
        try {
            // Reports bump with argument 2. The NullPointerException is expected to come from the
            // broker's later notice to other processes, after the replay.
            manager.recordEvent("state", "bump", 7L, new Object[]{2});
            fail();
        } catch (NullPointerException expected) {
        }

        // the broker replayed the call on its own copy ...
        assertEquals(2, counter.calls);
        // ... and reported that its checksum (102) differs from the reported one
        List<String> reports = new ArrayList<String>();
        // Only WARN entries under the ErrorHandler tag count as mismatch reports.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ErrorHandler")) {
            if (item.type == Log.WARN) {
                reports.add(item.msg);
            }
        }
        assertEquals(1, reports.size());
        // The report's text ends with the event type's name.
        assertTrue(reports.get(0).endsWith(InternalEventType.VARIABLE_SYNC.name()));

        // arguments that cannot cross processes are rejected
        try {
            // A plain Object is not an argument type that can cross processes, so recordEvent
            // rejects it before sending.
            manager.recordEvent("state", "bump", 7L, new Object[]{new Object()});
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
