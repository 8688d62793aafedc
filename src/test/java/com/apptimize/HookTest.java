/*
 * Tests drive HookManager's static state directly and never go through a real hooking library.
 * resetHookManager rewrites every static flag, the backend and the listener and replacement maps
 * by reflection before and after each test, so no test sees another's state. install() plants a
 * FakeBackend and marks the manager installed: only then do addHook calls reach the backend and
 * dispatchHooked calls reach listeners. The recording classes keep every call so assertions can
 * count them, and PagerAdapter supplies real Method objects to hook. The two start tests cover
 * paths that end with nothing installed; the rest cover dispatch, unhooking, replacement and the
 * view-item hook.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HookTest {

    /** Records what HookManager asks of its backend. */
    static class FakeBackend implements HookBackend {
        /**
         * isLoaded returns this; the start test shows that initialize is never called while it is
         * false.
         */
        boolean loaded = true;
        /**
         * Returned by getErrorDetail; after a failed start HookManager exposes it through
         * getLastError.
         */
        String errorDetail;
        /**
         * Keyed by Method, so hooking the same method twice overwrites the arg count instead of
         * adding an entry.
         */
        final Map<Method, Integer> hooked = new HashMap<>();
        /**
         * Kept in call order; the tests check only its size.
         */
        final List<Method> unhooked = new ArrayList<>();
        /**
         * Incremented by initialize and by release, so a test can tell whether start reached the
         * backend and whether it tore the backend down again.
         */
        int initializeCalls;
        int releaseCalls;

        public boolean isLoaded() { return loaded; }
        /**
         * Always succeeds, so a failing start must fail at a later step.
         */
        public boolean initialize(Context context, boolean forced) { initializeCalls++; return true; }
        public boolean finishInstall() { return true; }
        public void release() { releaseCalls++; }
        public String getErrorDetail() { return errorDetail; }
        public void hook(Method method, int argCount, boolean verbose) { hooked.put(method, argCount); }
        public void unhook(Method method) { unhooked.add(method); }
    }

    /** Keeps the calls and items it is told of (or fails on a call); replaces a result. */
    static class RecordingListener extends HookListener implements ViewHookListener, MethodReplacement {
        /**
         * Entries from onHookedCall are {method, thisObject, args, result}; entries from
         * onItemCreated are {item, container, position}. The meaning of an index therefore depends
         * on which callback added the entry.
         */
        final List<Object[]> calls = new ArrayList<>();
        /**
         * Holds HookManager.hasActiveCalls() as seen from inside the callback. The test expects
         * true here and false once dispatch returns.
         */
        boolean nested;
        boolean fail;

        @Override
        void onHookedCall(Method method, Object thisObject, Object[] args, Object result) {
            // Throws before recording, so a failing listener never adds to calls.
            if (fail) {
                throw new IllegalStateException("listener failed");
            }
            nested = HookManager.hasActiveCalls();
            calls.add(new Object[]{method, thisObject, args, result});
        }

        @Override
        public Object replace(Method method, Object thisObject, Object originalResult) {
            // For example, an original result of "item1" gives "replaced item1".
            return "replaced " + originalResult;
        }

        @Override
        public void onItemCreated(Object item, ViewGroup container, int position) {
            calls.add(new Object[]{item, container, position});
        }

        @Override
        public void onViewChanged(View view) {
        }
    }

    /** Keeps the internal events reported to it. */
    static class RecordingErrors extends ErrorHandler {
        /**
         * Kept in arrival order; count() tallies one type.
         */
        final List<InternalEventType> events = new ArrayList<>();

        @Override
        void report(InternalEventType type) {
            events.add(type);
        }
    }

    /** Has the (ViewGroup, int) item factory that ChildViewHook is put on. */
    public static class PagerAdapter {
        public Object instantiateItem(ViewGroup container, int position) {
            // Position 3 gives "item3", the key the view-hook test later looks up with getIndex.
            return "item" + position;
        }

        /**
         * Has two parameters, which is why addHookWithArgs passes an arg count of 2 to the
         * backend.
         */
        public String describe(String a, String b) {
            return a + b;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final RecordingErrors errors = new RecordingErrors();
    /**
     * Built on the recording handler, so internal events that Analytics reports land in
     * errors.events.
     */
    private final Analytics analytics = new Analytics(errors, new Analytics.EventLog(), null);
    private FakeBackend backend;

    /**
     * Writes a static field of HookManager. A misspelled name throws NoSuchFieldException and
     * fails the test at setup.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field field = HookManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs both before and after each test, so no HookManager state leaks into other test classes.
     */
    @Before
    @After
    public void resetHookManager() throws Exception {
        for (String flag : new String[]{"initialized", "installed", "suppressed", "tracking", "callbacksPaused",
                "classesVerified", "checked", "libraryLoaded", "ready", "supported", "active"}) {
            setStatic(flag, false);
        }
        // These two are reset to true, unlike the flags above.
        setStatic("enabled", true);
        setStatic("verbose", true);
        setStatic("lastError", null);
        setStatic("backend", null);
        setStatic("dexClass", null);
        // Fresh maps drop any listeners or replacements a previous test registered.
        setStatic("hookListeners", new HashMap<>());
        setStatic("replacements", new HashMap<>());
    }

    /**
     * Bypasses start entirely: only the backend and the installed flag are set.
     */
    private void install() throws Exception {
        backend = new FakeBackend();
        setStatic("backend", backend);
        setStatic("installed", true);
    }

    private int count(InternalEventType type) {
        return Collections.frequency(errors.events, type);
    }

    @Test
    public void startIsSuppressedOnThisDeviceAndTheForcedLoadFindsNoPayload() {
        // API 35 is above the last level the hooking library supports
        assertFalse(HookManager.start(context, analytics, false, null, null));
        // Exactly one suppression report is made for the refused start.
        assertEquals(1, count(InternalEventType.HOOKS_SUPPRESSED));
        assertFalse(HookManager.isInstalled());
        assertFalse(HookManager.isActive());
        assertEquals("", HookManager.getLastError());

        // the forced load skips the device checks but the stand-in payload holds no hooking class
        HookManager.initialize(analytics, context, "env", "user");
        // The forced initialize clears the suppressed flag, yet the patch still does not become
        // ready.
        assertFalse(HookManager.isSuppressed());
        assertFalse(HookManager.isPatchReady());
        // checked now: a second start neither loads nor reports again
        assertFalse(HookManager.start(context, analytics, false, null, null));
        // Still one report: the second refusal is not reported again.
        assertEquals(1, count(InternalEventType.HOOKS_SUPPRESSED));
    }

    @Test
    public void startOnALoadedBackendStopsAtTheCoreHookCheck() throws Exception {
        backend = new FakeBackend();
        backend.loaded = false;
        setStatic("backend", backend);
        // With checked and libraryLoaded preset, start skips the device checks and goes straight
        // to the backend.
        setStatic("checked", true);
        setStatic("libraryLoaded", true);
        // With the backend not loaded, start returns false before initialize is ever called.
        assertFalse(HookManager.start(context, analytics, true, null, null));
        assertEquals(0, backend.initializeCalls);

        backend.loaded = true;
        backend.errorDetail = "detail";
        // Now initialize runs, the start still fails, and the backend is released with its error
        // detail kept.
        assertFalse(HookManager.start(context, analytics, true, null, null));
        assertEquals(1, backend.initializeCalls);
        // the probe method is looked up by an empty name, so no core hook is put in place
        assertTrue(backend.hooked.isEmpty());
        assertEquals(1, backend.releaseCalls);
        assertEquals("detail", HookManager.getLastError());
        assertFalse(HookManager.isInstalled());
    }

    @Test
    public void hookedCallsReachListenersOnlyWhileInstalled() throws Exception {
        Method describe = PagerAdapter.class.getMethod("describe", String.class, String.class);
        PagerAdapter adapter = new PagerAdapter();
        RecordingListener listener = new RecordingListener();

        // Registered before install: dispatch returns the given result unchanged and the listener
        // is not called.
        HookManager.addHook(describe, listener);
        // The third argument is the original result, and dispatchHooked returns it when nothing
        // replaces it.
        assertEquals("r", HookManager.dispatchHooked(adapter, describe, "r", "a", "b"));
        assertTrue(listener.calls.isEmpty());

        install();
        // Now installed, so registering reaches the backend with the method's parameter count.
        HookManager.addHookWithArgs(describe, listener);
        assertEquals(Integer.valueOf(2), backend.hooked.get(describe));
        assertEquals("ab", HookManager.dispatchHooked(adapter, describe, "ab", "a", "b"));
        assertEquals(1, listener.calls.size());
        Object[] call = listener.calls.get(0);
        assertSame(describe, call[0]);
        assertSame(adapter, call[1]);
        // call[2] holds the argument array, so index 1 is the second argument, "b".
        assertEquals("b", ((Object[]) call[2])[1]);
        assertEquals("ab", call[3]);
        assertTrue(listener.nested);
        assertFalse(HookManager.hasActiveCalls());

        // a listener that fails leaves the original result in place
        RecordingListener failing = new RecordingListener();
        failing.fail = true;
        HookManager.addHook(describe, failing);
        // Both listeners are called: the failing one throws, the recording one logs its second
        // call, and the result is still returned.
        assertEquals("ab", HookManager.dispatchHooked(adapter, describe, "ab", "a", "b"));

        // paused callbacks skip calls on views
        View view = new View(context);
        HookManager.pauseCallbacks();
        HookManager.dispatchHooked(view, describe, "x", "a", "b");
        HookManager.resumeCallbacks();
        // Two calls, one from each earlier dispatch on the adapter; the dispatch on the view while
        // paused added none.
        assertEquals(2, listener.calls.size());

        // the method is unhooked once its last listener goes
        HookManager.removeHookIfActive(describe, listener);
        // One listener is still registered, so the method stays hooked.
        assertTrue(backend.unhooked.isEmpty());
        HookManager.removeHookIfActive(describe, failing);
        assertEquals(1, backend.unhooked.size());
        // Once the method is unhooked, dispatch reaches no listener, and the count stays at 2.
        HookManager.dispatchHooked(adapter, describe, "ab", "a", "b");
        assertEquals(2, listener.calls.size());

        // a replacement answers instead of the original
        Method instantiate = PagerAdapter.class.getMethod("instantiateItem", ViewGroup.class, int.class);
        HookManager.setReplacement(instantiate, listener);
        // The arguments are (container null, position 1); the replacement wraps the original
        // result.
        assertEquals("replaced item1", HookManager.dispatchHooked(adapter, instantiate, "item1", null, 1));
    }

    @Test
    public void viewHookInstallerRecordsTheMissingDependencyAndItemPositions() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        HookContext hookContext = new HookContext(loader, null, null, null, analytics);
        // Building the installer is itself what reports the missing dependency, once.
        ViewHookInstaller installer = new ViewHookInstaller(hookContext, loader, analytics);
        // the support-library class is looked up by its (empty) name, which never loads
        assertEquals(1, count(InternalEventType.DEPENDENCY_MISSING));

        install();
        RecordingListener listener = new RecordingListener();
        installer.addListener(listener);
        Method instantiate = PagerAdapter.class.getMethod("instantiateItem", ViewGroup.class, int.class);
        // ChildViewHook wraps the installer, so a hooked instantiateItem call goes to the
        // installer and then to its listeners.
        HookManager.addHookWithParams(instantiate, new ChildViewHook(installer));
        FrameLayout container = new FrameLayout(context);
        // The returned item "item3", its container and position 3 are recorded, and the listener
        // gets them through onItemCreated.
        HookManager.dispatchHooked(new PagerAdapter(), instantiate, "item3", container, 3);
        assertEquals(Integer.valueOf(3), installer.getIndex("item3"));
        assertEquals(1, listener.calls.size());
        // Index 1 of an onItemCreated entry is the container passed to dispatch.
        assertSame(container, listener.calls.get(0)[1]);
    }
}
