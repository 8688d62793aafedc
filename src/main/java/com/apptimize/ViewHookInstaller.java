/*
 * Installs method hooks through HookManager and holds the state those hooks share. The constructor
 * checks for one class by name, recording a DEPENDENCY_MISSING event if it is absent. It then
 * tries up to four named classes, hooking a method that takes a ViewGroup and an int on each with
 * a ChildViewHook. hookView adds a ViewMethodHook to every method of one name on the class of a
 * hookable view. Each hook receives this instance, so all of them share viewIndices and listeners.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ViewHookInstaller {
    static final String TAG = ViewHookInstaller.class.getSimpleName();
    final HookContext hookContext;
    final ActivityRunner activityRunner;
    /**
     * Weak keys let views be collected; getIndex returns null for a view with no entry.
     */
    final Map<Object, Integer> viewIndices;
    /**
     * CopyOnWriteArrayList lets listeners be added while another thread iterates the list.
     */
    final List<ViewHookListener> listeners;
    private boolean warned;
    private boolean loaded;
    private static final String[] STRINGS;

    static {
        // XOR-decodes the string table with a rolling five-character key
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 112;
                        break;
                    case 1:
                        key = 69;
                        break;
                    case 2:
                        key = 62;
                        break;
                    case 3:
                        key = 43;
                        break;
                    default:
                        key = 44;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            STRINGS[index] = new String(chars).intern();
        }
    }

    /**
     * Either outcome is handled here: a found class gives a debug log, a missing one gives an
     * analytics event, and no exception escapes.
     */
    private static void checkDependency(Analytics analytics) {


        try {
            Class.forName(STRINGS[0]);
            ApptimizeLog.logDebug(TAG, STRINGS[1]);
        } catch (ClassNotFoundException e) {
            analytics.getEventLog().record(InternalEventType.DEPENDENCY_MISSING);
        }

    }

    public ViewHookInstaller(HookContext hookContext, ClassLoader loader, Analytics analytics) {
        this.viewIndices = new WeakHashMap<>();
        this.listeners = new CopyOnWriteArrayList<>();
        this.warned = false;
        this.loaded = false;
        this.hookContext = hookContext;
        this.activityRunner = hookContext.getActivityRunner();
        checkDependency(analytics);
        this.loadHooks(loader);
    }

    public static boolean isHookable(View view) {
        return ReflectionUtils.isInstanceOf(view, STRINGS[2]);
    }

    /**
     * Synchronized so hook installs for views do not interleave; views that fail isHookable are
     * ignored.
     */
    public synchronized void hookView(View view) {
        if(isHookable(view)) {
            HookManager.hookAllMethods(view.getClass(), STRINGS[10], new ViewMethodHook(this));
        }

    }

    /**
     * The loaded flag makes any later call a no-op. It is set before the loop, so it stays true
     * even when classes are missing or hooks fail.
     */
    private void loadHooks(ClassLoader loader) {
        if(this.loaded) {
            return;
        }

        this.loaded = true;
        String[] classNames = new String[]{STRINGS[6], STRINGS[5], STRINGS[7], STRINGS[4]};
        int count = classNames.length;

        for(int index = 0; index < count; ++index) {
            String className = classNames[index];

            try {
                this.hookClass(loader.loadClass(className));
            } catch (ClassNotFoundException e) {
                // class not present in this app; skip it
            }

            // Setting HookContext.stopFlag ends the loop after the current class, leaving the
            // remaining names unhooked.
            if(HookContext.stopFlag) {
                break;
            }
        }

    }

    /**
     * When the method is missing, reportMissing warns once, the exception is logged as an error,
     * and the caller continues with the next class.
     */
    private void hookClass(Class<?> type) {
        try {
            HookManager.addHookWithParams(ReflectionUtils.getMethod(type, STRINGS[9], new Class[]{ViewGroup.class, Integer.TYPE}), new ChildViewHook(this));
        } catch (NoSuchMethodException e) {
            this.reportMissing();
            ApptimizeLog.logErrorWithThrowable(TAG, STRINGS[8], e);
        }

    }

    public void addListener(ViewHookListener listener) {
        this.listeners.add(listener);
    }

    public Integer getIndex(Object view) {
        return this.viewIndices.get(view);
    }

    /**
     * The warned flag limits the warning to once per instance, however many classes lack the
     * method.
     */
    private void reportMissing() {
        if(!this.warned) {
            ApptimizeLog.logForcedWarning(TAG, STRINGS[3]);
            this.warned = true;
        }

    }
}
