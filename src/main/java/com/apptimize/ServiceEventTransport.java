/*
 * Sends SDK events, results and requests from this process to ApptimizeService through Android
 * Messenger IPC, and applies what the service sends back. Outbound work is queued on a
 * single-thread serial executor. sendMessage binds on demand, waits on the connected latch, and
 * tries up to three times. The latch opens after sendHello has tried to give the service this
 * process's pid and reply messenger; resetConnection swaps in a new closed latch after the service
 * dies. When the SDK runs inside the service process, events and results skip IPC and go straight
 * to the manager.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Uses Android's IPC mechanism to communicate with the service.
 */
class ServiceEventTransport extends EventTransport {
    final static String TAG;
    private static final String[] strings;

    private final ApptimizeManager sdk;
    final Context context;
    /**
     * Receives the checksum mismatch reports raised in handleResult.
     */
    final ErrorHandler dispatcher;

    private MessageThread messageThread;
    private Messenger replyMessenger;
    /**
     * Holds delayed mismatch checks keyed by target value, with at most one future per key;
     * scheduleCheck replaces or removes them.
     */
    private Map<String, Future> pendingFutures = new HashMap<>();
    private SerialExecutor executor;
    SessionLockListener listener = null;
    Messenger serviceMessenger = null;
    /**
     * Guarded by this object's lock. It is set when bind() starts binding, so repeated calls do
     * not bind twice, and resetConnection clears it.
     */
    private boolean bound = false;
    boolean enabled = false;
    private ServiceConnection connection;
    private final int pid;
    /**
     * A latch with a count of one: sendHello opens it, ensureBound waits on it, and
     * resetConnection replaces it with a new closed latch.
     */
    private CountDownLatch connected;

    /**
     * Clears the state left by a dead service. The new closed latch makes later sends wait for a
     * new hello, and clearing bound lets the next bind() bind again.
     */
    public void resetConnection() {
        serviceMessenger = null;
        connected = new CountDownLatch(1);
        synchronized (this) {
            bound = false;
        }
    }

    /**
     * A static entry point so other classes can run the private handleResult on a given transport.
     */
    static void handleResult(ServiceEventTransport target, Message message) {
        target.handleResult(message);
    }

    public ServiceEventTransport(final ApptimizeManager sdk, final Context context, final ErrorHandler dispatcher) {
        super();

        this.connection = new ConnectionListener(this);
        this.connected = new CountDownLatch(1);

        // Single-threaded executor to process tasks in a queue
        this.executor = new SerialExecutor(Executors.newSingleThreadExecutor());

        this.sdk = sdk;
        this.context = context;
        this.dispatcher = dispatcher;
        // Captured once and attached to the hello, event and result messages.
        this.pid = android.os.Process.myPid();

        this.messageThread = MessageThread.create();
        // Messages the service sends to replyMessenger are handled on this dedicated thread's
        // looper, not on the caller's thread.
        this.replyMessenger = new Messenger(new ServiceMessageHandler(this, messageThread.getLooper()));
    }

    @Override
    public int getPid() {
        return pid;
    }

    @Override
    public void bind() {
        synchronized (this) {
            if (bound) {
                return;
            }
            bound = true;
        }

        Intent intent = new Intent(context, ApptimizeService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; connection callbacks go to the
        // ConnectionListener.
        context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
    }

    private void ensureBound() throws InterruptedException {
        bind(); // no-op if already called
        // Blocks with no time limit until the latch is counted down, as sendHello does.
        connected.await();
    }
    /**
     * Message code 2 carries the pid and replyMessenger so the service can answer this process. It
     * makes up to three attempts, and only TransactionTooLargeException leads to a retry, after a
     * 30 ms pause.
     */
    final void sendHello() {
        Bundle data = new Bundle();
        data.putInt(strings[20], pid);
        Message message = Message.obtain();
        message.what = 2;
        message.replyTo = replyMessenger;
        message.setData(data);

        boolean retry = true;
        int retryCount = 0;
        while (retry && retryCount < 3) {
            retry = false;
            try {
                serviceMessenger.send(message);
                connected.countDown();
            } catch (RemoteException e) {
                if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                    try {
                        retry = true;
                        // Give the service process some time and try again
                        Thread.sleep(30);
                    } catch (InterruptedException e2) {
                    }
                } else {
                    ApptimizeLog.logForcedErrorWithThrowable(TAG, strings[21], e);
                }
            }
            retryCount += 1;
        }
        // Opens the latch even when every attempt failed, so senders waiting in ensureBound are
        // released either way. A second countDown on an open latch has no effect.
        connected.countDown();
    }

    final void onReady() {
    }

    /**
     * Makes at most three attempts. A dead service triggers resetConnection and a retry, so the
     * next attempt rebinds and waits for a new hello. A too-large transaction waits 30 ms and
     * retries. Any other remote error, or an interruption, is logged and ends the loop. Example:
     * three DeadObjectExceptions in a row drop the message after the third attempt.
     */
    final void sendMessage(Message msg) {
        boolean retry = true;
        int retryCount = 0;
        while (retry && retryCount < 3) {
            retry = false;
            try {
                ensureBound();
                serviceMessenger.send(msg);
            } catch (DeadObjectException e) {
                // This gets thrown when the service process dies.
                resetConnection();
                retry = true;
            } catch (RemoteException e) {
                if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                    try {
                        retry = true;
                        // Give the service process some time and try again
                        Thread.sleep(30);
                    } catch (InterruptedException e2) {
                    }
                } else {
                    ApptimizeLog.logForcedErrorWithThrowable(TAG, strings[0], e);
                }
            } catch (InterruptedException e) {
                ApptimizeLog.logForcedErrorWithThrowable(TAG, strings[1], e);
            }
            retryCount += 1;
        }
    }

    @Override
    public void reportEvent(final String instanceId, final String targetValue,
                            final long checksum, final Object[] args) {
        ArgumentChecks.validate(args);

        Bundle data = new Bundle();
        data.putString(strings[8], instanceId);
        data.putString(strings[5], targetValue);
        data.putLong(strings[6], checksum);
        data.putInt(strings[4], pid);
        data.putSerializable(strings[7], args);

        Message msg = Message.obtain();
        msg.what = 1;
        msg.setData(data);

        // Inside the service process the message goes straight to the manager without crossing
        // IPC; otherwise it is queued on the single-thread executor.
        if (this.sdk.isServiceProcess()) {
            this.sdk.routeMessage(msg);
        } else {
            executor.execute(new ReprocessMessageTask(this, msg));
        }
    }

    @Override
    public void reportResult(final String name, final String instanceId,
                             final long amount, final Object[] members) {
        ArgumentChecks.validate(members);

        Bundle data = new Bundle();
        data.putString(strings[16], name);
        data.putString(strings[17], instanceId);
        data.putLong(strings[18], amount);
        data.putInt(strings[19], pid);
        data.putSerializable(strings[15], members);

        Message msg = Message.obtain();
        msg.what = 3;
        msg.setData(data);

        // The same split as reportEvent, but here the service-process path uses sdk.sendMessage
        // and the queued path uses ProcessMessageTask.
        if (sdk.isServiceProcess()) {
            this.sdk.sendMessage(msg);
        } else {
            executor.execute(new ProcessMessageTask(this, msg));
        }
    }

    @Override
    public void setListener(SessionLockListener listener) {
        this.listener = listener;
    }

    @Override
    public void requestSync() {
        Message msg = Message.obtain();
        msg.what = 4;
        msg.arg1 = android.os.Process.myPid();
        // replyTo lets the service answer this process's reply handler, and arg1 carries the pid
        // instead of a bundle.
        msg.replyTo = replyMessenger;

        executor.execute(new ProcessMessageTask(this, msg));
    }

    @Override
    public void requestRefresh() {
        Message msg = Message.obtain();
        msg.what = 5;
        // Unlike requestSync, this request sets no replyTo.
        msg.arg1 = android.os.Process.myPid();

        executor.execute(new ForwardMessageTask(this, msg));
    }

    @Override
    public void startSession() {
        // Only the first call queues code 6; later calls return as soon as enabled is set.
        if (enabled) {
            return;
        }
        enabled = true;

        Message msg = Message.obtain();
        msg.what = 6;

        executor.execute(new ProcessMessageTask(this, msg));
    }

    /**
     * Under the variable's lock, compares the sender's checksum with the local version after a
     * refresh. A mismatch replaces any pending check for that target with one that runs in 2000
     * ms, and a match cancels and forgets it. Example: checksum 7 against version 5 schedules a
     * ChecksumMismatchTask, which a matching message within two seconds cancels.
     */
    final void scheduleCheck(Message message) {
        Bundle bundle = message.getData();
        final String targetValue = bundle.getString(strings[2]);
        final long checksum = bundle.getLong(strings[3]);

        ReplicatedState variable = sdk.getVariable(targetValue);

        synchronized (variable) {
            variable.refresh();
            long version = variable.getVersion();

            if (checksum != version) {
                Future future = pendingFutures.get(targetValue);
                if (future != null) {
                    // cancel(false) does not interrupt a task that is already running.
                    future.cancel(false);
                }

                future = LibraryThreads.scheduler.schedule(new ChecksumMismatchTask(this, targetValue, checksum, version), 2000, TimeUnit.MILLISECONDS);
                pendingFutures.put(targetValue, future);
            } else {
                Future future = pendingFutures.get(targetValue);
                if (future != null) {
                    future.cancel(false);
                    pendingFutures.remove(targetValue);
                }
            }
        }
    }

    /**
     * Replays the named operation with its members on the local variable and compares the returned
     * version with the sender's checksum. A mismatch is logged and dispatched as
     * CHECKSUM_MISMATCH, except for the single operation name held in strings[10].
     */
    private void handleResult(Message message) {
        Bundle bundle = message.getData();

        String instanceId = bundle.getString(strings[11]);
        String name = bundle.getString(strings[14]);
        long checksum = bundle.getLong(strings[13]);
        Object[] members = (Object[])bundle.getSerializable(strings[12]);

        long version = sdk.getVariable(instanceId).replay(name, members);

        if (checksum != version && !name.equals(strings[10])) {
            ApptimizeLog.logWarning(TAG, String.format(strings[9], name, instanceId, Arrays.toString(members), checksum, version));
            dispatcher.dispatch(InternalEventType.CHECKSUM_MISMATCH, new ReportMismatchTask(this, instanceId, name, members, checksum, version));
        }
    }

    static {
        // Fills the string table once at class load; the reads elsewhere in this class fix what
        // each index is used for.
        String[] stk = new String[22];
        stk[0] = decode("");
        stk[1] = decode("");
        stk[2] = decode("");
        stk[3] = decode("");
        stk[4] = decode("");
        stk[5] = decode("");
        stk[6] = decode("");
        stk[7] = decode("");
        stk[8] = decode("");
        stk[9] = decode("");
        stk[10] = decode("");
        stk[11] = decode("");
        stk[12] = decode("");
        stk[13] = decode("");
        stk[14] = decode("");
        stk[15] = decode("");
        stk[16] = decode("");
        stk[17] = decode("");
        stk[18] = decode("");
        stk[19] = decode("");
        stk[20] = decode("");
        stk[21] = decode("");
        strings = stk;
        // TAG is the simple class name and is used for every log call in this class.
        TAG = ServiceEventTransport.class.getSimpleName();
    }

    // XORs each character with a key that repeats every five characters
    private static String decode(String s) {
        // i % 5 picks the key, so index 7 uses the key for case 2. XOR undoes itself, so decoding
        // twice returns the input, and intern() returns one shared instance for each distinct
        // content.
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 15;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 105;
                    break;
                default:
                    key = 4;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

}
