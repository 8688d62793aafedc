package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Facade for native method hooking.
 */
public class HookManager {

    // Masked string table, unmasked once at class load
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    private static String lastError = null;

    private static boolean initialized = false;

    private static boolean installed = false;

    private static boolean suppressed = false;

    private static boolean tracking = false;

    private static boolean enabled = true;

    private static boolean verbose = true;

    private static volatile boolean callbacksPaused = false;

    private static final CallDepthCounter callDepth = new CallDepthCounter();

    private static Map<Method, CopyOnWriteArrayList<HookListener>> hookListeners = new HashMap<>();

    private static Map<Method, MethodReplacement> replacements = new HashMap<>();

    // Dex class containing native hooking methods
    private static Class<?> dexClass = null;

    // Wrapper around the loaded hooking backend
    private static HookBackend backend = null;

    private static boolean classesVerified = false;

    public static String apiLevelTag = isApi24OrAbove() ? decode("") : decode("");

    private static boolean checked = false;

    // Whether a native library was loaded successfully
    private static boolean libraryLoaded = false;

    static boolean ready = false;

    static boolean supported = false;

    static boolean active = false;

    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 11;
                    break;
                case 1:
                    mask = 111;
                    break;
                case 2:
                    mask = 42;
                    break;
                case 3:
                    mask = 50;
                    break;
                default:
                    mask = 50;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Turns the tracking flag on.
     */
    public static synchronized void enableTracking() {
        tracking = true;
    }

    /**
     * Turns the tracking flag off.
     */
    public static synchronized void disableTracking() {
        tracking = false;
    }

    /**
     * Enables or disables hooking.
     * @param value the flag indicating whether to stop/start hooking
     */
    public static void setHooksEnabled(boolean value) {
        enabled = value;
        if (!enabled) {
            ApptimizeLog.logForcedInfo(strings[9], strings[8]);
        }
    }

    /**
     * Sets the verbose flag.
     * @param value the flag indicating the desired state
     */
    public static void setVerbose(boolean value) {
        verbose = value;
        if (!verbose) {
            ApptimizeLog.logForcedInfo(strings[47], strings[48]);
        }
    }

    /**
     * Set the initialized flag.
     */
    public static void markInitialized() {
        initialized = true;
    }

    public static synchronized String getStatus() {
        if (!initialized) {
            return strings[3];
        }
        if (!enabled && !verbose) {
            return strings[6];
        }
        if (!installed) {
            return strings[7];
        }
        if (enabled && verbose) {
            return strings[2];
        }
        return enabled ? strings[4] : strings[5];
    }

    /**
     * Whether hooking is installed and turned on; while tracking, the verbose
     * flag decides instead of the enabled flag.
     */
    public static synchronized boolean isActive() {
        if (!installed) {
            return false;
        }
        if (tracking) {
            return verbose;
        }
        return enabled;
    }

    /**
     * Initialized but hooks not installed yet.
     */
    public static synchronized boolean isReady() {
        return initialized && !installed;
    }

    /**
     * Are hooks installed and turned on.
     * @return true if hooks are installed and enabled
     */
    public static synchronized boolean isInstalled() {
        if (installed && enabled) {
            return true;
        }
        return false;
    }

    public static synchronized boolean isEnabledOrBound() {
        return enabled || verbose;
    }

    public static boolean isSuppressed() {
        return suppressed;
    }

    public static void pauseCallbacks() {
        callbacksPaused = true;
    }

    public static void resumeCallbacks() {
        callbacksPaused = false;
    }

    public static boolean hasActiveCalls() {
        return callDepth.depth() > 0;
    }

    private static boolean isPatchSupported() {
        return false;
    }

    /**
     * Load the hooking dex and the native library.
     * @param context the application context
     * @param analytics the analytics object
     * @param forced skips the opt-out and device compatibility checks
     */
    private static boolean installPatch(final Context context, final Analytics analytics, boolean forced) {
        if (checked) {
            return libraryLoaded;
        }
        if (!forced && SamplingManager.isOptedOut()) {
            reportCompat(analytics, true, strings[139]);
            return false;
        }
        if (!forced && isApiAtLeast21() && checkDeviceCompat(analytics)) {
            return false;
        }
        checked = true;
        if (isPatchSupported()) {
            analytics.getReporter().reportFailure(strings[117], strings[114],
                    Build.BRAND + strings[105] + Build.MODEL);
            return false;
        }
        List<String> libs = new ArrayList<>();
        List<String> libNames = new ArrayList<>();

        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // Build list of libs to try, from best to worst
            if (isApiAtLeast21()) {
                dexClass = loadDexClass(context, strings[97], strings[95]);
                if (dexClass == null) {
                    return false;
                }
                ReflectiveHooker hooker = new ReflectiveHooker(dexClass, analytics);
                backend = hooker;
                if (AppUtils.isArmAbi() || AppUtils.isArm64Abi()) {
                    if (AppUtils.isArm64Abi()) {
                        String lib64;
                        if (hooker.prefersUniversalLibrary()) {
                            lib64 = GenericNativeLibs.arm64();
                        } else if (isApi23()) {
                            lib64 = Api23NativeLibs.arm64();
                        } else if (isApi24Or25()) {
                            lib64 = Api24NativeLibs.arm64();
                        } else if (isApi26Or27()) {
                            lib64 = Api26NativeLibs.arm64();
                        } else {
                            lib64 = DefaultNativeLibs.arm64();
                        }
                        if (lib64.length() > 0) {
                            libs.add(lib64);
                            if (hooker.prefersUniversalLibrary()) {
                                libNames.add(strings[119]);
                            } else if (isApi23()) {
                                libNames.add(strings[111]);
                            } else if (isApi24Or25()) {
                                libNames.add(strings[121]);
                            } else if (isApi26Or27()) {
                                libNames.add(strings[135]);
                            } else {
                                libNames.add(strings[96]);
                            }
                        }
                    }
                    String lib32;
                    if (hooker.prefersUniversalLibrary()) {
                        lib32 = GenericNativeLibs.arm();
                    } else if (isApi23()) {
                        lib32 = Api23NativeLibs.arm();
                    } else if (isApi24Or25()) {
                        lib32 = Api24NativeLibs.arm();
                    } else if (isApi26Or27()) {
                        lib32 = Api26NativeLibs.arm();
                    } else {
                        lib32 = DefaultNativeLibs.arm();
                    }
                    if (lib32.length() > 0) {
                        libs.add(lib32);
                        if (hooker.prefersUniversalLibrary()) {
                            libNames.add(strings[129]);
                        } else if (isApi23()) {
                            libNames.add(strings[132]);
                        } else if (isApi24Or25()) {
                            libNames.add(strings[125]);
                        } else if (isApi26Or27()) {
                            libNames.add(strings[113]);
                        } else {
                            libNames.add(strings[131]);
                        }
                    }
                } else if (AppUtils.isX86Abi() || AppUtils.isX86_64Abi()) {
                    if (AppUtils.isX86_64Abi()) {
                        String lib64;
                        if (hooker.prefersUniversalLibrary()) {
                            lib64 = GenericNativeLibs.x86_64();
                        } else if (isApi23()) {
                            lib64 = Api23NativeLibs.x86_64();
                        } else if (isApi24Or25()) {
                            lib64 = Api24NativeLibs.x86_64();
                        } else if (isApi26Or27()) {
                            lib64 = Api26NativeLibs.x86_64();
                        } else {
                            lib64 = DefaultNativeLibs.x86_64();
                        }
                        if (lib64.length() > 0) {
                            libs.add(lib64);
                            if (hooker.prefersUniversalLibrary()) {
                                libNames.add(strings[93]);
                            } else if (isApi23()) {
                                libNames.add(strings[99]);
                            } else if (isApi24Or25()) {
                                libNames.add(strings[110]);
                            } else if (isApi26Or27()) {
                                libNames.add(strings[124]);
                            } else {
                                libNames.add(strings[101]);
                            }
                        }
                    }
                    String lib86;
                    if (hooker.prefersUniversalLibrary()) {
                        lib86 = GenericNativeLibs.x86();
                    } else if (isApi23()) {
                        lib86 = Api23NativeLibs.x86();
                    } else if (isApi24Or25()) {
                        lib86 = Api24NativeLibs.x86();
                    } else if (isApi26Or27()) {
                        lib86 = Api26NativeLibs.x86();
                    } else {
                        lib86 = DefaultNativeLibs.x86();
                    }
                    if (lib86.length() > 0) {
                        libs.add(lib86);
                        if (hooker.prefersUniversalLibrary()) {
                            libNames.add(strings[100]);
                        } else if (isApi23()) {
                            libNames.add(strings[127]);
                        } else if (isApi24Or25()) {
                            libNames.add(strings[116]);
                        } else if (isApi26Or27()) {
                            libNames.add(strings[106]);
                        } else {
                            libNames.add(strings[115]);
                        }
                    }
                } else {
                    analytics.getReporter().reportFailure(strings[138],
                            strings[136], AppUtils.getCpuAbi());
                    return false;
                }
            } else {
                dexClass = loadDexClass(context, strings[98], strings[102]);
                if (dexClass == null) {
                    return false;
                }
                backend = new LegacyHooker(dexClass, analytics);

                if (AppUtils.isArmAbi()) {
                    libs.add(LegacyNativeLibs.arm());
                    libNames.add(strings[107]);
                } else if (AppUtils.isX86Abi()) {
                    libs.add(LegacyNativeLibs.x86());
                    libNames.add(strings[123]);
                } else {
                    analytics.getReporter().reportFailure(strings[133],
                            strings[140], AppUtils.getCpuAbi());
                    return false;
                }
            }
            if (libs.isEmpty()) {
                analytics.getReporter().reportFailure(strings[109],
                        strings[103], AppUtils.getCpuAbi());
                return false;
            }
            File libFile = new File(context.getFilesDir().getPath(), strings[122]);
            try {
                for (int i = 0; i < libs.size(); i++) {
                    OutputStream output = new BufferedOutputStream(new FileOutputStream(libFile));
                    try {
                        output.write(PayloadDecoder.decode(libs.get(i)));
                    } finally {
                        output.close();
                    }
                    LibraryPreloader.prepare(analytics);
                    try {
                        Method loadMethod = dexClass.getMethod(strings[137], String.class);
                        loadMethod.invoke(null, libFile.getAbsolutePath());
                        libraryLoaded = true;
                        ApptimizeLog.logLocalDebug(strings[120],
                                strings[108] + libNames.get(i));
                        return true;
                    } catch (InvocationTargetException ite) {
                        // Try the next library; only the last failure is reported
                        if (i == libs.size() - 1) {
                            throw ite;
                        }
                    }
                }
            } catch (IOException e) {
                analytics.getReporter().reportFailure(strings[134],
                        strings[130] + e.getClass().getName() + strings[141],
                        DeviceIdentity.describe(e));
                return false;
            } catch (NoSuchMethodException e) {
                analytics.getReporter().reportFailure(strings[104],
                        strings[126], DeviceIdentity.describe(e));
                return false;
            } catch (IllegalAccessException e) {
                analytics.getReporter().reportFailure(strings[118],
                        strings[128], DeviceIdentity.describe(e));
                return false;
            } catch (InvocationTargetException e) {
                analytics.getReporter().reportFailure(strings[112],
                        strings[94], DeviceIdentity.describe(e));
                return false;
            } finally {
                libFile.delete();
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
        return false;
    }

    private static synchronized void setLastError(String lastError) {
        HookManager.lastError = lastError;
        if (backend != null && backend.getErrorDetail() != null) {
            HookManager.lastError += "" + backend.getErrorDetail();
        }
        ApptimizeLog.logLocalDebug(strings[1], strings[0] + HookManager.lastError);
    }

    public static synchronized String getLastError() {
        return lastError;
    }

    /**
     * Start running hooked methods.
     * @param context the application context
     * @param analytics the analytics object
     * @param forced passed on to the backend initialization
     * @param environment the environment key
     * @param userId the user id
     * @return true if hooking successfully started, false otherwise
     */
    public static synchronized boolean start(Context context,
                                             Analytics analytics,
                                             boolean forced,
                                             String environment,
                                             String userId) {
        lastError = null;
        if (isApiAtLeast21()) {
            if (DebugFlags.disableNativeHooks) {
                setLastError(strings[91]);
                return false;
            }
        }
        verifyClassesPresent();
        if (!installPatch(context, analytics, false)) {
            setLastError(strings[90]);
            return false;
        }

        if (environment != null) {
            initialize(analytics, context, environment, userId);
        }

        if (!backend.isLoaded()) {
            setLastError(strings[89]);
            return false;
        }

        try {
            if (!backend.initialize(context, forced)) {
                setLastError(strings[87]);
                return false;
            }

            if (!installCoreHooks()) {
                setLastError(strings[86]);
                return false;
            }

            if (!backend.finishInstall()) {
                setLastError(strings[88]);
                return false;
            }
            InstallNotifier.onInstalled();
        } finally {
            backend.release();
        }

        installed = true;
        return true;
    }

    private static void verifyClassesPresent() {
        try {
            Class.forName(strings[64]);
            Class.forName(strings[73]);
            Class.forName(strings[78]);
            Class.forName(strings[71]);
            Class.forName(strings[70]);
            Class.forName(strings[55]);
            Class.forName(strings[69]);
            Class.forName(strings[76]);
            Class.forName(strings[68]);
            Class.forName(strings[62]);
            Class.forName(strings[59]);
            Class.forName(strings[57]);
            Class.forName(strings[79]);
            Class.forName(strings[77]);
            Class.forName(strings[65]);
            Class.forName(strings[60]);
            Class.forName(strings[80]);
            Class.forName(strings[56]);
            Class.forName(strings[72]);
            Class.forName(strings[61]);
            Class.forName(strings[66]);
            Class.forName(strings[75]);
            Class.forName(strings[74]);
            Class.forName(strings[67]);
            Class.forName(strings[63]);
            Class.forName(strings[58]);
        } catch (Exception e) {
            // Missing classes are ignored
        }
    }

    static void recoverState() {
        try {
            if (!isActive()) {
                throw new Exception();
            }
        } catch (Exception e) {
            if (isApiAtLeast21()) {
                Runtime.getRuntime().gc();
            }

            ready = false;
        }
    }

    private static boolean installCoreHooks() {
        try {
            registerHook(CoreHookProbe.class.getDeclaredMethod("", String.class), new ProbeListener(), 1, false);
            CoreHookProbe.probe(strings[40]);

            if (!isApi24OrAbove()) {
                Method calendarMethod = GregorianCalendar.class.getDeclaredMethod(strings[35]);
                HookListener gregorianListener = registerHook(calendarMethod, new GregorianChangeListener(), 0, false);
                new GregorianCalendar().setGregorianChange(new Date());
                removeHook(calendarMethod, gregorianListener);
                new GregorianCalendar().setGregorianChange(new Date());
            }

            if (isApi24OrAbove() || HookListener.singlePass) {
                Method setDate = GregorianCalendar.class.getDeclaredMethod(strings[39],
                        int.class, int.class);
                Method resetFields = GregorianCalendar.class.getDeclaredMethod(strings[37]);
                if (setDate != null && resetFields != null) {
                    HookListener fieldsListener = registerHook(setDate, new CalendarFieldsListener(), 0, false);
                    try {
                        resetFields.invoke(new GregorianCalendar());
                        removeHook(setDate, fieldsListener);
                        resetFields.invoke(new GregorianCalendar());
                    } catch (Exception e) {
                    }
                }
            }

            if (ready && supported && active) {
                return true;
            }
        } catch (NoSuchMethodException e) {
            ApptimizeLog.logErrorWithThrowable(strings[38], strings[36], e);
        }
        return false;
    }

    public static synchronized void initialize(Analytics analytics, Context context,
                                               String environment, String userId) {
        if (classesVerified) {
            return;
        }
        classesVerified = true;

        try {
            if (Class.forName(strings[46]) != null) {
                ApptimizeLog.logLocalDebug(strings[43], strings[45]);
                return;
            }
        } catch (ClassNotFoundException ignore) {
        }
        if (!installPatch(context, analytics, true)) {
            ApptimizeLog.logLocalDebug(strings[42], strings[44]);
            return;
        }

        suppressed = invokeNativeInit(analytics, environment, userId);
    }

    private static boolean invokeNativeInit(Analytics analytics, String environment,
                                            String userId) {
        try {
            Method init = dexClass.getMethod(strings[20], String.class, String.class);
            boolean result = (Boolean) init.invoke(null, environment, userId);
            ApptimizeLog.logLocalDebug(strings[22],
                    strings[25] + result + strings[19] + environment);
            return result;
        } catch (NoSuchMethodException e) {
            analytics.getReporter().reportFailure(strings[21],
                    strings[23], DeviceIdentity.describe(e));
            return false;
        } catch (IllegalAccessException e) {
            analytics.getReporter().reportFailure(strings[24],
                    strings[27], DeviceIdentity.describe(e));
            return false;
        } catch (InvocationTargetException e) {
            analytics.getReporter().reportFailure(strings[18],
                    strings[26], DeviceIdentity.describe(e));
            return false;
        }
    }

    public static void notifyStop() {
        if (DebugFlags.nativeEventsEnabled) {
            dispatchEvent(-1);
        }
    }

    public static void dispatchEvent(int event) {
        if (DebugFlags.nativeEventsEnabled) {
            Dispatcher.post(new NativeEventTask());
            ApptimizeLog.logForcedError(strings[84], strings[83]);
            try {
                Method dispatch = dexClass.getMethod(strings[82], int.class);
                dispatch.invoke(null, event);
            } catch (Exception e) {
                ApptimizeLog.logForcedError(strings[85], strings[81] + e);
            }
        }
    }

    // Registers without checking whether hooking is active
    static synchronized HookListener registerHook(Method method, HookListener listener,
                                                  int argCount, boolean verbose) {
        boolean bypass = HookListener.bypass;
        if (!bypass) {
            if (!hookListeners.containsKey(method)) {
                if (!replacements.containsKey(method)) {
                    backend.hook(method, argCount, verbose);
                }
                hookListeners.put(method, new CopyOnWriteArrayList<HookListener>());
            }
            hookListeners.get(method).add(listener);
        }
        if (bypass) {
            FlowState.counter++;
        }
        return listener;
    }

    public synchronized static void addHook(Method method, HookListener listener) {
        if (!HookManager.isActive()) {
            return;
        }
        registerHook(method, listener, 0, false);
    }

    // Unhooks the method once neither listeners nor a replacement remain
    static synchronized void removeHook(Method method, HookListener listener) {
        CopyOnWriteArrayList<HookListener> listeners = hookListeners.get(method);
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
        if (listeners.size() == 0) {
            hookListeners.remove(method);
            if (!replacements.containsKey(method)) {
                backend.unhook(method);
            }
        }
    }

    public synchronized static void removeHookIfActive(Method method, HookListener listener) {
        if (!HookManager.isActive()) {
            return;
        }
        removeHook(method, listener);
    }

    public synchronized static void addHookWithArgs(Method method, HookListener listener) {
        if (!HookManager.isActive()) {
            return;
        }
        int nargs = method.getParameterTypes().length;
        if (nargs > 7) {
            throw new IllegalArgumentException(strings[41]);
        }
        registerHook(method, listener, nargs, false);
    }

    // Only hook if not already hooked
    public synchronized static void addHookIfAbsent(Method method, HookListener listener) {
        if (!hookListeners.containsKey(method)) {
            addHook(method, listener);
        }
    }

    // Only hook if not already hooked
    public synchronized static void addHookWithParams(Method method, HookListener listener) {
        if (!hookListeners.containsKey(method)) {
            addHookWithArgs(method, listener);
        }
    }

    /**
     * Convenience method. Returns false if the method is not found.
     * @param listener the hook
     * @param clazz the class defining the method
     * @param name the method name
     * @param args method parameters, if method is overloaded
     * @return true if the method was found
     */
    public static boolean hookMethodByName(HookListener listener,
                                           Class<?> clazz, String name,
                                           Class<?>... args) {
        try {
            HookManager.addHookWithArgs(MethodLookup.find(clazz, name, args), listener);
            return true;
        } catch (NoSuchMethodException ignore) {
            return false;
        }
    }

    /**
     * Adds hooks to all methods with the given name in the class and all
     * superclasses, skipping methods that are already hooked.
     * @param clazz class to examine for matching methods
     * @param name name of method to hook
     * @param listener hook invoked when matching method invoked
     */
    public static void hookAllMethods(Class<?> clazz, String name, HookListener listener) {
        boolean singlePass = HookListener.singlePass;
        if (clazz == null) {
            return;
        }
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                HookManager.addHookIfAbsent(method, listener);
            }
            if (singlePass) {
                break;
            }
        }
        hookAllMethods(clazz.getSuperclass(), name, listener);
    }

    static synchronized void setReplacement(Method method, MethodReplacement replacement) {
        boolean bypass = HookListener.bypass;
        if (!bypass && !replacements.containsKey(method) && !hookListeners.containsKey(method)) {
            backend.hook(method, 0, false);
        }
        replacements.put(method, replacement);
        if (FlowState.counter != 0) {
            HookListener.bypass = !bypass;
        }
    }

    public static Object dispatchHooked(Object object, Method method,
                                        Object returnedValue, Object... args) {
        if (callbacksPaused && object instanceof View) {
            return returnedValue;
        }
        try {
            callDepth.enter();
            return SafeInvoker.invoke(strings[92],
                    returnedValue,
                    new HookedCall(method,
                            object,
                            returnedValue,
                            args),
                    false);
        } finally {
            callDepth.exit();
        }
    }

    static Object invokeHooked(Object thisObject, Method method, Object originalResult,
                                       Object[] args) {
        boolean singlePass = HookListener.singlePass;
        if (HookTracing.tracer != null) {
            HookTracing.tracer.begin(method, args.length);
        }
        try {
            MethodReplacement replacement;
            CopyOnWriteArrayList<HookListener> listeners;
            synchronized (HookManager.class) {
                replacement = replacements.get(method);
                listeners = hookListeners.get(method);
            }
            if (replacement != null) {
                return replacement.replace(method, thisObject, originalResult);
            }
            if (listeners != null) {
                for (HookListener listener : listeners) {
                    listener.onHookedCall(method, thisObject, args, originalResult);
                    if (singlePass) {
                        break;
                    }
                }
            }
            return originalResult;
        } finally {
            if (HookTracing.tracer != null) {
                HookTracing.tracer.end();
            }
        }
    }

    static boolean isApiAtLeast21() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    static boolean checkDeviceCompat(Analytics analytics) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return reportCompat(analytics, true, strings[15]);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (Build.VERSION.class.getField(strings[13]).getInt(null) != 0) {
                    return reportCompat(analytics, true, strings[14]);
                }
            } catch (Exception e) {
                return reportCompat(analytics, true, strings[10]);
            }
        }
        if (isProblematicDevice()) {
            boolean suppress = !SamplingManager.isActive();
            return reportCompat(analytics, suppress, strings[12]);
        }
        if (Build.MANUFACTURER.toLowerCase().startsWith(strings[11])) {
            return reportCompat(analytics, true, strings[16]);
        }
        return false;
    }

    private static boolean reportCompat(Analytics analytics, boolean suppress, String logMessage) {
        if (suppress) {
            analytics.getReporter().reportEvent(InternalEventType.HOOKS_SUPPRESSED, new SuppressionReason(logMessage));
        }
        return suppress;
    }

    public static boolean isLegacyDevice() {
        String deviceModel = Build.MODEL.toLowerCase();
        if (!Build.MANUFACTURER.toLowerCase().startsWith(strings[33])) {
            return false;
        }
        if (deviceModel.contains(strings[30])) {
            return true;
        }
        if (deviceModel.contains(strings[34])) {
            return true;
        }
        if (deviceModel.contains(strings[28])) {
            return true;
        }
        if (deviceModel.contains(strings[29])) {
            return true;
        }
        if (deviceModel.contains(strings[32])) {
            return true;
        }
        if (deviceModel.contains(strings[31])) {
            return true;
        }

        return false;
    }

    public static boolean isProblematicDevice() {
        return isSpecialDevice() || isLegacyDevice();
    }

    public static boolean isSpecialDevice() {
        String deviceModel = Build.MODEL.toLowerCase();
        if (!Build.MANUFACTURER.toLowerCase().equals(strings[52])) {
            return false;
        }
        if (deviceModel.contains(strings[51])) {
            return true;
        }
        if (deviceModel.contains(strings[49])) {
            return true;
        }
        if (deviceModel.contains(strings[53])) {
            return true;
        }
        if (deviceModel.contains(strings[54])) {
            return true;
        }
        if (deviceModel.contains(strings[50])) {
            return true;
        }
        return false;
    }

    static boolean isApi23() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
    }

    static boolean isApi24Or25() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1;
    }

    static boolean isApi26Or27() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1;
    }

    static boolean isApi28() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.P;
    }

    static boolean isApi24OrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    private static Class<?> loadDexClass(Context context, String sourceB64, String hashOfSource) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StrictMode.setThreadPolicy(ThreadPolicies.permissive());
        }
        try {
            byte[] dexBytes = PayloadDecoder.decode(sourceB64);

            File jarOutput = new File(context.getCacheDir(), strings[148] + hashOfSource + strings[146]);
            if (!jarOutput.exists()) {
                // Write to a temp file first, then move into place
                File tempFile = File.createTempFile(strings[143], strings[149], context.getCacheDir());
                JarOutputStream jarOut = new JarOutputStream(new FileOutputStream(tempFile));
                try {
                    jarOut.putNextEntry(new JarEntry(strings[142]));
                    jarOut.write(dexBytes);
                    jarOut.closeEntry();
                } catch (IOException e) {
                    tempFile.delete();
                    throw e;
                } finally {
                    jarOut.close();
                }
                tempFile.renameTo(jarOutput);
            }

            Object loader = Class.forName(strings[144])
                    .getConstructor(String.class, String.class, String.class, ClassLoader.class)
                    .newInstance(jarOutput.getPath(),
                            context.getCacheDir().getAbsolutePath(),
                            null,
                            HookManager.class.getClassLoader());
            return (Class<?>) loader.getClass()
                    .getMethod(strings[147], String.class)
                    .invoke(loader, strings[145]);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (InvocationTargetException e) {
            return null;
        } catch (InstantiationException e) {
            return null;
        } catch (NoSuchMethodException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    static String getLogTag() {
        return strings[17];
    }

    // Whether HookManager loaded the native library into the dex class
    static synchronized boolean isLibraryLoaded() {
        return libraryLoaded;
    }

    public static boolean isPatchReady() {
        return backend != null && backend.isLoaded();
    }

    public static void releaseBackend() {
        if (backend != null) {
            backend.release();
        }
    }

}
