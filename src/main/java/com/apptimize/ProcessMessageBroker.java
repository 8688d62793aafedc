/*
 * Acts as the hub for messages between processes. Other processes register their Messengers, and
 * the broker relays broadcasts to them, caches each broadcast bundle for clients that register
 * later, replays variable updates sent by other processes, and tells clients when a tracked event
 * changes. It also gives out a single owner slot through acquire and release messages and can
 * pause every registered client. Incoming messages are handled by a BrokerHandler on the looper of
 * a MessageThread created by the first getMessenger call; the maps and sets have no
 * synchronization of their own.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ProcessMessageBroker extends EventMessenger
{
    static final String logTag;
    private final ApptimizeManager registry;
    private final Context context;
    private final ErrorHandler dispatcher;
    private final int myPid;
    /**
     * Registered client pids. handleRegister and pruneDeadClients keep this set in step with the
     * keys of clientMessengers.
     */
    private Set<Integer> clientPids;
    private Map<Integer, Messenger> clientMessengers;
    /**
     * Latest broadcast bundle for each key built from two of its strings.
     */
    private Map<String, Bundle> cachedBundles;
    private Messenger messenger;
    private MessageThread messageSource;
    private boolean paused;
    /**
     * For each variable or event name, the pids that have reported a change since onEventTracked
     * last cleared that name.
     */
    private Map<String, Set<Integer>> keyClients;
    /**
     * Pid holding the owner slot, or 0 when the slot is free.
     */
    private int activeOwnerPid;
    private static final String[] lookupStrings;
    
    static {
        // Decoded once at class load; the rest of the class reads entries by index.
        lookupStrings = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
        };
        logTag = ProcessMessageBroker.class.getSimpleName();
    }
    
    // Characters are unmasked by XOR with a key that repeats every five positions.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0: {
                    mask = 31;
                    break;
                }
                case 1: {
                    mask = 5;
                    break;
                }
                case 2: {
                    mask = 112;
                    break;
                }
                case 3: {
                    mask = 83;
                    break;
                }
                default: {
                    mask = 28;
                    break;
                }
            }
            chars[index] = (char)(chars[index] ^ mask);
            ++index;
        }
        return new String(chars).intern();
    }
    
    public ProcessMessageBroker(final ApptimizeManager registry, final Context context, final ErrorHandler dispatcher) {
        this.clientPids = new HashSet<Integer>();
        this.clientMessengers = new HashMap<Integer, Messenger>();
        this.cachedBundles = new HashMap<String, Bundle>();
        this.messenger = null;
        this.paused = false;
        this.keyClients = new HashMap<String, Set<Integer>>();
        this.activeOwnerPid = 0;
        this.registry = registry;
        this.context = context;
        this.dispatcher = dispatcher;
        this.myPid = android.os.Process.myPid();
    }
    
    @Override
    public Messenger getMessenger() {
        if (this.messenger == null) {
            this.messageSource = MessageThread.create();
            // The handler runs on the MessageThread's looper, so every message sent to this
            // Messenger is processed on that thread.
            this.messenger = new Messenger(new BrokerHandler(this, this.messageSource.getLooper()));
        }
        return this.messenger;
    }
    
    private Set<Integer> getClientsFor(final String key) {
        // Creates the set on first use and returns the stored instance, so additions made by
        // callers persist in keyClients.
        if (!this.keyClients.containsKey(key)) {
            this.keyClients.put(key, new HashSet<Integer>());
        }
        return this.keyClients.get(key);
    }
    
    // Retries up to three times when the payload is too large for the binder, pausing briefly in between.
    private void sendSafely(final Messenger messenger, final Message message) {
        // The shared count is read once per call, and every loop in this class that reads it stops
        // after its first pass when it is nonzero.
        final int count = ApptimizeManager.count;
        boolean retry = true;
        for (int i = 0; i < 3 && retry; ++i) {
            retry = false;
            send: {
                try {
                    messenger.send(message);
                }
                catch (RemoteException ex) {
                    // Only a too-large transaction is retried, after a 30 ms pause, or at once if
                    // the pause is interrupted while the count is 0; any other RemoteException
                    // goes to the error log.
                    if (TransactionTooLargeException.class.isAssignableFrom(ex.getClass())) {
                        retry = true;
                        try {
                            Thread.sleep(30L);
                            break send;
                        }
                        catch (InterruptedException interrupted) {
                            if (count == 0) {
                                break send;
                            }
                        }
                    }
                    ApptimizeLog.logForcedErrorWithThrowable(com.apptimize.ProcessMessageBroker.logTag, com.apptimize.ProcessMessageBroker.lookupStrings[2], ex);
                }
            }
            if (count != 0) {
                break;
            }
        }
    }
    
    public void handleRegister(final Message message) {
        final int count = ApptimizeManager.count;
        final Bundle data = message.getData();
        // The pid comes from the bundle, not from the sending process.
        final int pid = data.getInt(com.apptimize.ProcessMessageBroker.lookupStrings[13]);
        this.clientPids.add(pid);
        // A pid that registers again replaces its earlier messenger and keeps a single entry in
        // the set.
        this.clientMessengers.put(pid, message.replyTo);
        final Message reply = Message.obtain();
        // Acknowledges the registration with what 4.
        reply.what = 4;
        this.sendSafely(message.replyTo, reply);
        // While paused, the new client gets a what 5 notice, and with the count at 0 handling
        // stops there; otherwise every cached bundle is replayed as what 2 so the client catches
        // up on broadcasts it missed.
        if (this.paused) {
            final Message pauseMessage = Message.obtain();
            pauseMessage.what = 5;
            this.sendSafely(message.replyTo, pauseMessage);
            if (count == 0) {
                return;
            }
        }
        final Iterator<Map.Entry<String, Bundle>> iterator = this.cachedBundles.entrySet().iterator();
        while (iterator.hasNext()) {
            final Message cached = Message.obtain();
            cached.what = 2;
            cached.setData(iterator.next().getValue());
            this.sendSafely(message.replyTo, cached);
            if (count != 0) {
                return;
            }
        }
    }
    
    @Override
    public void handleUpdate(final Message message) {
        // The bundle carries the variable name, entry name, sender's version, serialized arguments
        // and sender pid.
        final Bundle data = message.getData();
        final String variableName = data.getString(com.apptimize.ProcessMessageBroker.lookupStrings[9]);
        final String entryName = data.getString(com.apptimize.ProcessMessageBroker.lookupStrings[10]);
        final long remoteVersion = data.getLong(com.apptimize.ProcessMessageBroker.lookupStrings[5]);
        final Object[] args = (Object[])data.getSerializable(lookupStrings[8]);
        final ReplicatedState variable = this.registry.getVariable(variableName);
        final int senderPid = data.getInt(com.apptimize.ProcessMessageBroker.lookupStrings[7]);
        // The sender is recorded as a reporter before the mismatch check, so the first reporter
        // makes the set size 1.
        this.getClientsFor(variableName).add(senderPid);
        // Updates from this process are not replayed; only the tracker is refreshed.
        if (senderPid != this.myPid) {
            final long localVersion = variable.replay(entryName, args);
            // A mismatch is reported only when the sender is the sole reporter so far. Adding
            // myPid raises the size to 2, so later updates for that name do not report again until
            // onEventTracked clears it. For example, remote version 7 against a local replay
            // result of 6 logs a warning and dispatches VARIABLE_SYNC.
            if (this.getClientsFor(variableName).size() == 1 && remoteVersion != localVersion) {
                this.getClientsFor(variableName).add(this.myPid);
                ApptimizeLog.logWarning(logTag, String.format(lookupStrings[6], entryName, variableName, Arrays.toString(args), remoteVersion, localVersion));
                this.dispatcher.dispatch(InternalEventType.VARIABLE_SYNC, new VariableMismatchTask(this, variableName, entryName, args, remoteVersion, localVersion));
            }
        }
        variable.getTracker().update();
    }
    
    @Override
    public void handleBroadcast(final Message message) {
        final int count = ApptimizeManager.count;
        // Message.obtain(message) copies the incoming fields into a new message, which is then
        // re-marked as what 2.
        final Message broadcast = Message.obtain(message);
        broadcast.what = 2;
        // Dead clients are pruned first, so sends go only to pids the ActivityManager still lists.
        this.pruneDeadClients();
        for (final Map.Entry<Integer, Messenger> entry : this.clientMessengers.entrySet()) {
            this.sendSafely(entry.getValue(), broadcast);
            if (count != 0) {
                break;
            }
        }
        final Bundle data = message.getData();
        // The bundle is cached under the two strings joined together, after sending, so a later
        // broadcast with the same pair overwrites it and handleRegister replays the newest one.
        this.cachedBundles.put(data.getString(com.apptimize.ProcessMessageBroker.lookupStrings[11]) + "" + data.getString(com.apptimize.ProcessMessageBroker.lookupStrings[12]), data);
    }
    
    final void handleAcquire(final Message message) {
        final Message reply = Message.obtain();
        reply.what = 3;
        reply.arg1 = 0;
        // Grants the slot with arg1 1 when it is free or already held by the requester, and
        // otherwise refuses with arg1 0. For example, with the slot free, pid 120 is granted and
        // becomes owner; pid 130 is then refused until 120 releases.
        if (this.activeOwnerPid == message.arg1 || this.activeOwnerPid == 0) {
            this.activeOwnerPid = message.arg1;
            reply.arg1 = 1;
        }
        this.sendSafely(message.replyTo, reply);
    }
    
    final void handleRelease(final Message message) {
        // Only the current owner can free the slot; a release from any other pid is ignored.
        if (this.activeOwnerPid == message.arg1) {
            this.activeOwnerPid = 0;
        }
    }
    
    final void pause() {
        final int count = ApptimizeManager.count;
        // The flag is set once, and only the first call sends the what 5 notice to current
        // clients; clients that register afterwards get it in handleRegister.
        if (!this.paused) {
            this.paused = true;
            final Message pauseMessage = Message.obtain();
            pauseMessage.what = 5;
            final Iterator<Map.Entry<Integer, Messenger>> iterator = this.clientMessengers.entrySet().iterator();
            while (iterator.hasNext()) {
                this.sendSafely(iterator.next().getValue(), pauseMessage);
                if (count != 0) {
                    return;
                }
            }
        }
    }
    
    private void pruneDeadClients() {
        final int count = ApptimizeManager.count;
        final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ((ActivityManager)this.context.getSystemService(com.apptimize.ProcessMessageBroker.lookupStrings[4])).getRunningAppProcesses();
        if (runningAppProcesses == null) {
            // A null process list leaves both client collections untouched.
            ApptimizeLog.logWarning(com.apptimize.ProcessMessageBroker.logTag, com.apptimize.ProcessMessageBroker.lookupStrings[3]);
            return;
        }
        final HashSet<Integer> livePids = new HashSet<Integer>();
        for (final ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
            livePids.add(runningAppProcessInfo.pid);
            if (count != 0) {
                break;
            }
        }
        // Removing through the iterator deletes each pid missing from the running list from both
        // collections without a ConcurrentModificationException.
        final Iterator<Integer> pidIterator = this.clientPids.iterator();
        while (pidIterator.hasNext()) {
            final Integer pid = pidIterator.next();
            if (!livePids.contains(pid)) {
                pidIterator.remove();
                this.clientMessengers.remove(pid);
            }
            if (count != 0) {
                break;
            }
        }
    }
    
    private boolean isClientActive(final int pid, final String name) {
        // True only when pid is the single reporter for name. With reporters {120} this gives true
        // for 120 and false for 130; with {120, 130} it gives false for both.
        return this.getClientsFor(name).size() == 1 && this.getClientsFor(name).contains(pid);
    }
    
    @Override
    public void onEventTracked(final String name, final long version) {
        final int count = ApptimizeManager.count;
        this.pruneDeadClients();
        final Bundle data = new Bundle();
        data.putString(lookupStrings[1], name);
        data.putLong(lookupStrings[0], version);
        final Message update = Message.obtain();
        // The update is what 1 and carries the name and version.
        update.what = 1;
        update.setData(data);
        for (final Map.Entry<Integer, Messenger> entry : this.clientMessengers.entrySet()) {
            // With the count at 0, this process's own messenger is skipped, and so is a client
            // that was the sole reporter for name; every other live client receives the update.
            if (entry.getKey().equals(this.myPid) && count == 0) {
                continue;
            }
            if (!this.isClientActive(entry.getKey(), name) || count != 0) {
                this.sendSafely(entry.getValue(), update);
                if (count != 0) {
                    break;
                }
                continue;
            }
        }
        // Clearing the reporters lets handleUpdate report a mismatch again in the next round of
        // updates for this name.
        this.getClientsFor(name).clear();
    }
}
