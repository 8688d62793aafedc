/*
 * Manages event reporting, named replicated state and a storage lock on behalf of the process it
 * runs in. The constructor installs defaults (a no-op lock, a DefaultSink transport and a
 * messenger stub), so calls made before initialize still have a target. initialize(Context) then
 * replaces the lock with a file-backed one, replaces the transport with a service transport and
 * binds it, and installs a message broker only in the service process. Most other methods hand off
 * directly to the current transport or messenger, so they reach whichever object initialize last
 * installed.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ApptimizeManager {
    private final static String TAG = ApptimizeManager.class.getSimpleName();

    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * Named replicated state; putVariable replaces any earlier entry with the same name, and
     * getVariable returns null for unknown names.
     */
    private final Map<String, ReplicatedState> variables;
    private final ErrorHandler errorHandler;
    private EventTransport transport;
    /**
     * Guards start() so that startSession is requested at most once per manager instance.
     */
    private boolean started = false;
    private EventMessenger messenger;

    /**
     * Starts as a no-op lock and becomes a file-backed lock in initialize; runWithStorage always
     * uses whichever lock is current.
     */
    private FileLock fileLock;

    private Context context;
    /**
     * Set only by initialize and never cleared here; it gates getMessenger, logValue and the real
     * process check in isServiceProcess.
     */
    private boolean initialized = false;

    public ApptimizeManager(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
        this.fileLock = new NoopFileLock();
        this.variables = new HashMap<>();
        this.transport = new DefaultSink(this);
        this.messenger = new MessengerStub();
    }

    public void putVariable(String name, ReplicatedState var) {
        this.variables.put(name, var);
    }

    /**
     * Initializes the manager with the application context.
     *
     * @param context an application context
     */
    public void initialize(Context context) {
        // Any context that is not an Application instance, such as an Activity, is rejected before
        // any field changes.
        if (!(context instanceof Application)) {
            throw new IllegalArgumentException(STRINGS[1]);
        }

        this.context = context;
        this.fileLock = new FileStorageLock(new File(context.getFilesDir(), STRINGS[2]));

        // This must be set before the messenger is chosen: while uninitialized, isServiceProcess
        // returns true, so every process would get a broker.
        this.initialized = true;
        // Outside the service process the existing messenger (the stub from the constructor) is
        // kept.
        this.messenger = isServiceProcess() ? new ProcessMessageBroker(this, context, errorHandler) : this.messenger;

        // Each call to initialize creates and binds a new transport, replacing the default sink.
        this.transport = new ServiceEventTransport(this, context, this.errorHandler);
        transport.bind();
    }

    /**
     * Returns the messenger, or null before initialization.
     *
     * @return {@link Messenger} of this instance.
     */
    public Messenger getMessenger() {
        if (!this.initialized) {
            return null;
        }

        return this.messenger.getMessenger();
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Static, so the process check is cached once per process and shared by every manager
     * instance.
     */
    private static boolean usingService = false;
    private static boolean serviceChecked = false;

    /**
     * Returns true if the current process is the process of the ApptimizeService, or if the
     * manager is not initialized yet.
     *
     * @return true if running inside service process; false otherwise
     */
    public boolean isServiceProcess() {
        if (!this.initialized) {
            return true;
        }

        // Compares the process name declared for ApptimizeService with the current process name;
        // later calls reuse the cached result without touching the context.
        if (!serviceChecked) {
            usingService = AppUtils.getServiceProcessName(this.context, ApptimizeService.class.getName()).equals(AppUtils.getCurrentProcessName(this.context));
            ApptimizeManager.serviceChecked = true;
        }

        return usingService;
    }

    /**
     * Returns true if this process holds the shared state itself (see {@link #isServiceProcess()}).
     */
    public boolean isLocal() {
        return isServiceProcess();
    }

    /**
     * If we are not in the service process, logs and reports an error.
     *
     * @see ApptimizeManager#isServiceProcess()
     */
    public void verifyService() {
        // Only logs and reports; it does not throw, so callers carry on in either process.
        if (!isServiceProcess()) {
            ApptimizeLog.logErrorWithThrowable(TAG, STRINGS[0], new Exception());
            errorHandler.report(InternalEventType.NOT_SERVICE_PROCESS, new Exception());
        }
    }

    public void runWithStorage(BaseRunnable runnable) {
        try {
            // The lock is taken outside the inner try, so unlock runs only after a successful
            // lock; if locking fails the runnable is skipped and the IOException is logged and
            // reported instead.
            this.fileLock.lock();
            try {
                runnable.run();
            } finally {
                this.fileLock.unlock();
            }
        } catch (IOException e) {
            ApptimizeLog.logErrorWithThrowable(TAG, STRINGS[3], e);
            errorHandler.report(InternalEventType.LOCK_FAILED, e);
        }
    }

    /**
     * Both recordEvent and trackEvent pass their arguments unchanged; they differ only in which
     * transport method receives them.
     */
    public void recordEvent(String eventType, String name, long trackId, Object[] args) {
        transport.reportEvent(eventType, name, trackId, args);
    }

    public void trackEvent(String eventType, String name, long pid, Object[] args) {
        transport.reportResult(eventType, name, pid, args);
    }

    /**
     * Hands the message to the messenger.
     *
     * @param msg {@link Message} to pass on
     */
    void routeMessage(Message msg) {
        this.messenger.handleUpdate(msg);
    }

    public void sendMessage(Message msg) {
        this.messenger.handleBroadcast(msg);
    }

    /**
     * Passes a value to the messenger once initialized.
     */
    public void logValue(String name, long pid) {
        // Before initialize the value is dropped without any report.
        if (this.initialized) {
            this.messenger.onEventTracked(name, pid);
        }
    }

    public void submit(SessionLockListener listener) {
        transport.setListener(listener);
    }

    public void flush() {
        transport.requestSync();
    }

    public void pause() {
        transport.requestRefresh();
    }

    public int getCount() {
        return transport.getPid();
    }

    ReplicatedState getVariable(String name) {
        return variables.get(name);
    }

    /**
     * A second call does nothing, even if the first session request failed inside the transport.
     */
    public void start() {
        if(!started) {
            started = true;
            transport.startSession();
        }
    }

    public static int count;

    /**
     * Decodes a string stored in this class.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        // Each character is XORed with a key picked by its index modulo 5, and the result is
        // interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 18;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
