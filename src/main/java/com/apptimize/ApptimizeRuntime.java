/*
 * Creates the runtime that receives activity lifecycle events and forwards them to an
 * ActivityEventHandler. getInstance runs CreateManagerTask through TaskDispatcher.runAndWait and
 * returns what the task placed in an AtomicReference. It returns null, with a forced warning, when
 * the application context is not an Application. The constructor registers a LifecycleDispatcher
 * on every construction, but builds the handler only when HookManager is active. Otherwise
 * forwardEvent does nothing.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class ApptimizeRuntime implements ActivityEventHub {
    private static final String[] messages = {decode(""), decode("")};
    private static final String tag = ApptimizeRuntime.class.getSimpleName();

    private ActivityEventHandler delegate;
    /**
     * Copy-on-write, so anyone iterating sees a stable snapshot while addListener appends; adding
     * the same listener twice stores it twice.
     */
    List<ActivityListener> listeners = new CopyOnWriteArrayList<ActivityListener>();

    // Stored strings are XOR-ed with a repeating five-value key
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 21;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 48;
                    break;
                default:
                    key = 15;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public static ApptimizeRuntime getInstance(Context context) {
        Context appContext = context.getApplicationContext();

        if (appContext instanceof Application) {
            AtomicReference<ApptimizeRuntime> agent = new AtomicReference<ApptimizeRuntime>();

            // agent is handed to CreateManagerTask; agent.get() afterwards returns whatever the
            // task stored, or null if it stored nothing.
            TaskDispatcher.runAndWait(
                    new CreateManagerTask(
                            appContext,
                            context,
                            agent));

            return agent.get();
        } else {
            ApptimizeLog.logForcedWarning(tag, messages[1]);
        }
        return null;
    }

    ApptimizeRuntime(Application application, ClassLoader classLoader) {
        LifecycleDispatcher dispatcher = new LifecycleDispatcher(this, null);

        // Registered before the hook check, so lifecycle callbacks reach this runtime even when no
        // handler is created and the constructor returns early.
        application.registerActivityLifecycleCallbacks(dispatcher);

        if (!HookManager.isActive()) {
            ApptimizeLog.logWarning(
                    tag,
                    String.format(
                            messages[0]));
            return;
        }

        delegate = new ActivityEventHandler(classLoader);

        // An activity that already has focus when the runtime is built is handed to the dispatcher
        // through a posted ActivityReplayTask, and only when findActivity returns one.
        if (AppUtils.isActivityFocused(application)) {
            Activity activity = AppUtils.findActivity(application);
            if (activity != null) {
                TaskDispatcher.post(new ActivityReplayTask(this, dispatcher, activity));
            }
        }
    }

    @Override
    public synchronized void addListener(ActivityListener listener) {
        listeners.add(listener);
    }

    @Override
    public void forwardEvent(ActivityEvent event) {
        // delegate stays null when hooks were inactive at construction, so events are silently
        // dropped in that case.
        if (delegate != null) {
            delegate.handle(event);
        }
    }
}
