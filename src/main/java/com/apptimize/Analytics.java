/*
 * Holds one of each shared service and hands them out through getters. Several getters return the
 * same object, and the configuration and state store stay null until setup sets them. Internal
 * events go through EventLog, which logs them and reports them to the error reporter. Tracked
 * event types are queued until the experiment manager exists and are then passed on in order.
 */
package com.apptimize;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The environment the library's parts share (made once by CoreFactory): clock, main-thread poster,
// worker, the SDK state (config), the error reporter, the internal event log and the process manager.
final class Analytics {
    private static final String TAG = Analytics.class.getSimpleName();

    private final ErrorHandler errorHandler;
    private final EventLog eventLog;
    private final ApptimizeManager manager;
    private final Clock clock = new Clock();
    private final Lifecycle lifecycle = new Lifecycle();
    private final Worker executor = new Worker();
    /**
     * Volatile so that a value set by setup on one thread is seen by readers on other threads.
     */
    private volatile ConfigCache config;
    private volatile StateStore stateStore;

    Analytics(ErrorHandler errorHandler, EventLog eventLog, ApptimizeManager manager) {
        this.errorHandler = errorHandler;
        this.eventLog = eventLog;
        this.manager = manager;
        // The log's dispatch and reportFailure call the reporter without a null check, so it is
        // wired here, before the log can be used.
        eventLog.errorHandler = errorHandler;
    }

    ErrorHandler getErrorReporter() {
        return errorHandler;
    }

    ApptimizeManager getManager() {
        return manager;
    }

    // The channel to the app's other processes: the process manager.
    ApptimizeManager getBridgeChannel() {
        return manager;
    }

    // The stored session state that the experiment manager refreshes from; null until setup sets it.
    StateStore getStateStore() {
        return stateStore;
    }

    void setStateStore(StateStore stateStore) {
        this.stateStore = stateStore;
    }

    Clock getClock() {
        return clock;
    }

    Lifecycle getLifecycle() {
        return lifecycle;
    }

    Worker getExecutor() {
        return executor;
    }

    // The SDK state read from the stored configuration; null before setup has made it.
    ConfigCache getConfig() {
        return config;
    }

    void setConfig(ConfigCache config) {
        this.config = config;
    }

    /**
     * getEventDispatcher, getEventLog, getEventSink and getReporter all return this one log.
     */
    EventLog getEventDispatcher() {
        return eventLog;
    }

    EventLog getEventLog() {
        return eventLog;
    }

    EventLog getEventSink() {
        return eventLog;
    }

    EventLog getReporter() {
        return eventLog;
    }

    static final class Clock {
        // Wall-clock time in milliseconds.
        long now() {
            return System.currentTimeMillis();
        }

        /**
         * Reads the same clock as now.
         */
        long wallTime() {
            return System.currentTimeMillis();
        }

        // Milliseconds since boot, not changed by clock adjustments.
        long elapsedTime() {
            return SystemClock.elapsedRealtime();
        }
    }

    // Posts work to the app's main thread and knows whether setup may still wait for the configuration.
    static final class Lifecycle {
        /**
         * Volatile because it is set on an activity resume and read by setup's wait, which may run
         * on another thread.
         */
        volatile boolean activityShown;

        void post(Runnable task) {
            TaskDispatcher.post(task);
        }

        // Setup may block for the configuration only until the app shows its first activity.
        boolean shouldWaitForMetadata() {
            return !activityShown;
        }

        void onActivityShown() {
            activityShown = true;
        }
    }

    // Runs the library's work: under LibraryThreads.DEFAULT on the main thread, under other keys on their queues.
    static final class Worker {
        void post(Object key, Runnable task) {
            // The key is compared by identity: only the DEFAULT object itself goes to the main
            // thread, and any other key, null included, goes to Dispatcher.
            if (key == LibraryThreads.DEFAULT) {
                TaskDispatcher.post(task);
            } else {
                Dispatcher.dispatch(key, task);
            }
        }

        long currentTime() {
            return System.currentTimeMillis();
        }

        boolean isRunning() {
            // True until LibraryThreads.executor has been shut down.
            return !LibraryThreads.executor.isShutdown();
        }

        // With thread checks on, work meant for the main thread must not run elsewhere.
        void checkThread() {
            // The exception message is the offending thread's name; with the flag off, nothing is
            // checked.
            if (DebugFlags.checkThreads && !TaskDispatcher.isMainThread()) {
                throw new IllegalStateException(Thread.currentThread().getName());
            }
        }
    }

    // Internal events the library reports about itself: failures go to the error reporter, events
    // about its state to the experiment manager once setup has made it; those are kept until then.
    static final class EventLog {
        ErrorHandler errorHandler;
        /**
         * Each entry is a two-element array of the event type and its properties map, guarded by
         * the list's own lock.
         */
        final List<Object[]> pending = new ArrayList<Object[]>();

        void record(InternalEventType type) {
            dispatch(type, null);
        }

        void dispatch(InternalEventType type, Object payload) {
            // The payload is appended after a space only when it is not null.
            ApptimizeLog.logLocalDebug(TAG, type + (payload == null ? "" : " " + payload));
            errorHandler.report(type);
        }

        void reportEvent(InternalEventType type, Object payload) {
            dispatch(type, payload);
        }

        void reportFailure(String name, String message, String detail) {
            ApptimizeLog.logForcedError(TAG, name + " " + message + " " + detail);
            // Every failure is reported as ERROR, whatever its name.
            errorHandler.report(InternalEventType.ERROR);
        }

        void send(EventType type) {
            // Sends the event with a fresh empty map, so it carries no properties.
            send(type, new HashMap<String, Object>());
        }

        void send(EventType type, Map<String, Object> properties) {
            ApptimizeCore core = Apptimize.activeCore;
            // Before the experiment manager exists, the event is queued with the caller's own map,
            // not a copy; the copy is made when the event is finally tracked.
            if (core == null || core.getStore() == null) {
                synchronized (pending) {
                    pending.add(new Object[]{type, properties});
                }
                return;
            }
            // Flushing first tracks every queued event before this one, so events reach the store
            // in the order they were sent.
            flush(core);
            core.getStore().trackEventWithType(type.name(), type, new HashMap<String, Object>(properties));
        }

        // Hands the events kept before setup to the experiment manager.
        void flush(ApptimizeCore core) {
            List<Object[]> kept;
            synchronized (pending) {
                // The list is copied and cleared under the lock, and the events are tracked
                // outside it. The store is therefore not called while the lock is held, and new
                // events can queue in the meantime.
                kept = new ArrayList<Object[]>(pending);
                pending.clear();
            }
            for (Object[] event : kept) {
                EventType type = (EventType) event[0];
                // The casts hold because send only ever queues an EventType with a Map; each event
                // gets its own copy of the map.
                core.getStore().trackEventWithType(type.name(), type, new HashMap<String, Object>((Map<String, Object>) event[1]));
            }
        }
    }
}
