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
    private Set<Integer> clientPids;
    private Map<Integer, Messenger> clientMessengers;
    private Map<String, Bundle> cachedBundles;
    private Messenger messenger;
    private MessageSourceFactory messageSource;
    private boolean paused;
    private Map<String, Set<Integer>> keyClients;
    private int activeOwnerPid;
    private static final String[] lookupStrings;
    
    static {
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
            this.messageSource = MessageSourceFactory.create();
            this.messenger = new Messenger(new BrokerHandler(this, this.messageSource.getLooper()));
        }
        return this.messenger;
    }
    
    private Set<Integer> getClientsFor(final String s) {
        if (!this.keyClients.containsKey(s)) {
            this.keyClients.put(s, new HashSet<Integer>());
        }
        return this.keyClients.get(s);
    }
    
    // Retries up to three times when the payload is too large for the binder, pausing briefly in between.
    private void sendSafely(final Messenger messenger, final Message message) {
        final int count = ApptimizeManager.count;
        boolean b = true;
        for (int i = 0; i < 3 && b; ++i) {
            b = false;
            send: {
                try {
                    messenger.send(message);
                }
                catch (RemoteException ex) {
                    if (TransactionTooLargeException.class.isAssignableFrom(ex.getClass())) {
                        b = true;
                        try {
                            Thread.sleep(30L);
                            break send;
                        }
                        catch (InterruptedException ex2) {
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
        final int pid = data.getInt(com.apptimize.ProcessMessageBroker.lookupStrings[13]);
        this.clientPids.add(pid);
        this.clientMessengers.put(pid, message.replyTo);
        final Message obtain = Message.obtain();
        obtain.what = 4;
        this.sendSafely(message.replyTo, obtain);
        if (this.paused) {
            final Message obtain2 = Message.obtain();
            obtain2.what = 5;
            this.sendSafely(message.replyTo, obtain2);
            if (count == 0) {
                return;
            }
        }
        final Iterator<Map.Entry<String, Bundle>> iterator = this.cachedBundles.entrySet().iterator();
        while (iterator.hasNext()) {
            final Message obtain3 = Message.obtain();
            obtain3.what = 2;
            obtain3.setData(iterator.next().getValue());
            this.sendSafely(message.replyTo, obtain3);
            if (count != 0) {
                return;
            }
        }
    }
    
    @Override
    public void handleUpdate(final Message message) {
        final Bundle data = message.getData();
        final String variableName = data.getString(com.apptimize.ProcessMessageBroker.lookupStrings[9]);
        final String entryName = data.getString(com.apptimize.ProcessMessageBroker.lookupStrings[10]);
        final long remoteVersion = data.getLong(com.apptimize.ProcessMessageBroker.lookupStrings[5]);
        final Object[] array = (Object[])data.getSerializable(com.apptimize.ProcessMessageBroker.lookupStrings[8]);
        final Variable variable = this.registry.getVariable(variableName);
        final int senderPid = data.getInt(com.apptimize.ProcessMessageBroker.lookupStrings[7]);
        this.getClientsFor(variableName).add(senderPid);
        if (senderPid != this.myPid) {
            final long localVersion = variable.valueVersion(entryName, array);
            if (this.getClientsFor(variableName).size() == 1 && remoteVersion != localVersion) {
                this.getClientsFor(variableName).add(this.myPid);
                ApptimizeLog.logWarning(com.apptimize.ProcessMessageBroker.logTag, String.format(com.apptimize.ProcessMessageBroker.lookupStrings[6], entryName, variableName, Arrays.toString(array), remoteVersion, localVersion));
                this.dispatcher.dispatch(EventType2.VARIABLE_SYNC, new VariableMismatchTask(this, variableName, entryName, array, remoteVersion, localVersion));
            }
        }
        variable.getTracker().update();
    }
    
    @Override
    public void handleBroadcast(final Message message) {
        final int count = ApptimizeManager.count;
        final Message obtain = Message.obtain(message);
        obtain.what = 2;
        this.pruneDeadClients();
        for (final Map.Entry<Integer, Messenger> entry : this.clientMessengers.entrySet()) {
            this.sendSafely(entry.getValue(), obtain);
            if (count != 0) {
                break;
            }
        }
        final Bundle data = message.getData();
        this.cachedBundles.put(data.getString(com.apptimize.ProcessMessageBroker.lookupStrings[11]) + "" + data.getString(com.apptimize.ProcessMessageBroker.lookupStrings[12]), data);
    }
    
    final void handleAcquire(final Message message) {
        final Message obtain = Message.obtain();
        obtain.what = 3;
        obtain.arg1 = 0;
        if (this.activeOwnerPid == message.arg1 || this.activeOwnerPid == 0) {
            this.activeOwnerPid = message.arg1;
            obtain.arg1 = 1;
        }
        this.sendSafely(message.replyTo, obtain);
    }
    
    final void handleRelease(final Message message) {
        if (this.activeOwnerPid == message.arg1) {
            this.activeOwnerPid = 0;
        }
    }
    
    final void pause() {
        final int count = ApptimizeManager.count;
        if (!this.paused) {
            this.paused = true;
            final Message obtain = Message.obtain();
            obtain.what = 5;
            final Iterator<Map.Entry<Integer, Messenger>> iterator = this.clientMessengers.entrySet().iterator();
            while (iterator.hasNext()) {
                this.sendSafely(iterator.next().getValue(), obtain);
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
            ApptimizeLog.logWarning(com.apptimize.ProcessMessageBroker.logTag, com.apptimize.ProcessMessageBroker.lookupStrings[3]);
            return;
        }
        final HashSet<Integer> set = new HashSet<Integer>();
        for (final ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
            set.add(runningAppProcessInfo.pid);
            if (count != 0) {
                break;
            }
        }
        final Iterator<Integer> iterator2 = this.clientPids.iterator();
        while (iterator2.hasNext()) {
            final Integer n = iterator2.next();
            if (!set.contains(n)) {
                iterator2.remove();
                this.clientMessengers.remove(n);
            }
            if (count != 0) {
                break;
            }
        }
    }
    
    private boolean isClientActive(final int n, final String s) {
        return this.getClientsFor(s).size() == 1 && this.getClientsFor(s).contains(n);
    }
    
    @Override
    public void onEventTracked(final String s, final long n) {
        final int count = ApptimizeManager.count;
        this.pruneDeadClients();
        final Bundle data = new Bundle();
        data.putString(com.apptimize.ProcessMessageBroker.lookupStrings[1], s);
        data.putLong(com.apptimize.ProcessMessageBroker.lookupStrings[0], n);
        final Message obtain = Message.obtain();
        obtain.what = 1;
        obtain.setData(data);
        for (final Map.Entry<Integer, Messenger> entry : this.clientMessengers.entrySet()) {
            if (entry.getKey().equals(this.myPid) && count == 0) {
                continue;
            }
            if (!this.isClientActive((int)entry.getKey(), s) || count != 0) {
                this.sendSafely(entry.getValue(), obtain);
                if (count != 0) {
                    break;
                }
                continue;
            }
        }
        this.getClientsFor(s).clear();
    }
}
