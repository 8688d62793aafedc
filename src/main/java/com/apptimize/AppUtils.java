/*
 * Gathers app, device and process facts for the library: stored identifiers and version history
 * kept in PreferenceStore, whether the app is debuggable, the CPU ABI, clipboard text, process
 * names and the current activity. Every text constant comes from stringTable, which the static
 * initializer fills by passing each entry through decode. Several answers are computed once and
 * cached in static fields: firstRun and upgraded are set together by checkVersion, and debuggable
 * and cpuAbi are filled on first use. runOnMainThread sends tasks to mainHandler, and
 * PreferenceStore writes and late reads are deferred through runWhenReady.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    /**
     * Filled once in the static block below, by index. The block comes first in the class, so the
     * table is complete before the static fields below that read it are initialized.
     */
    static final String[] stringTable;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // Entries are decoded one by one into a new array, so encoded and decoded keep the same
        // indices.
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        stringTable = decoded;
    }

    /**
     * Used as the log tag for every log call in this class.
     */
    public static final String logTag = AppUtils.class.getSimpleName();

    /**
     * Depends on stringTable, so it must stay below the static block. Java runs static
     * initializers in source order, and moving this line up would read a null table.
     */
    private static final Set<String> requiredCertChars = new HashSet<String>(
            Arrays.asList(new String[] { stringTable[51], stringTable[52], stringTable[53] }));

    // XORs each character with a repeating five-value key
    private static String decode(String encoded) {
        // Works on a copy of the characters, so the input string is never changed.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key is chosen by position modulo 5, so characters 0, 5, 10 and so on share a
            // key. Applying decode twice returns the input, because XOR with the same value undoes
            // itself.
            switch (i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 124;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    public static String getStoredKey(Context context, Analytics analytics)
    {
        // Uses the application context, so the callback below does not keep an activity alive.
        Context ctx = context.getApplicationContext();
        AtomicReference<String> clientKey = new AtomicReference<String>(null);
        try {
            // This is a direct read with a null default. It is null when nothing is stored under
            // the key yet.
            clientKey.set(PreferenceStore.getInstance().getString(ctx, stringTable[31], null));
        } catch (ClassCastException AptAugClassCastException) {
            throw AptAugClassCastException;
        }
        if (clientKey.get() == null)
        {
            // On a miss, the same reference is handed to a callback that runs once the store is
            // ready. The method still returns at once, so a caller can get null here even if the
            // callback later sees a stored value.
            PreferenceStore.getInstance().runWhenReady(ctx, new StoredKeyCallback(clientKey));
        }

        return clientKey.get();

    }

    /**
     * Null means checkVersion has not run yet. checkVersion sets this field and upgraded together.
     */
    private static Boolean firstRun = null;

    private static Boolean upgraded = null;

    /**
     * The first call to isFirstRun or isUpgraded runs checkVersion. Later calls return the cached
     * value without reading preferences again.
     */
    public static boolean isFirstRun(Context context, Analytics analytics) {
       try {
           if (firstRun == null) {
               checkVersion(context, analytics);
           }
       } catch (ClassCastException AptAugClassCastException) {
           throw AptAugClassCastException;
       }

        return firstRun.booleanValue();

    }

    public static boolean isUpgraded(Context context, Analytics analytics) {
       try {
           if (upgraded == null) {

               checkVersion(context, analytics);

           }

       } catch (ClassCastException AptAugClassCastException) {
           throw AptAugClassCastException;
       }
        return upgraded.booleanValue();

    }

    /**
     * Resets both flags to false first. If the package lookup fails, both answers stay false and
     * no version is written.
     */
    private static void checkVersion(Context context, Analytics analytics)
    {

        firstRun = false;
        upgraded = false;
        PackageInfo info;

        try
        {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

        }
        catch (PackageManager.NameNotFoundException ex)
        {

            ApptimizeLog.logErrorWithThrowable(logTag, stringTable[30], ex);
            return;

        }
        // The version string joins name and code with a space, for example versionName "2.1" and
        // versionCode 14 give "2.1 14".
        String packageVersion = info.versionName + " " + info.versionCode;

        String lastStartedVersion = PreferenceStore.getInstance().getString(context, stringTable[29], null);

        // With no stored version, firstRun is true, and the check below also sets upgraded to
        // true, so a first install counts as an upgrade too.
        firstRun = Boolean.valueOf(lastStartedVersion == null);
        // A stored value equal to the current string means a repeat start of the same build, so
        // upgraded stays false and nothing is written.
        if ((lastStartedVersion != null) && (packageVersion.equals(lastStartedVersion)))
        {

            return;

        }

        upgraded = Boolean.valueOf(true);

        // Stores the current version string so later starts can compare against it.
        PreferenceStore.getInstance().putString(context, stringTable[28], packageVersion);

    }


    public static String getStoredId(Context ctx)
    {
        // Returns null when no id is stored. It reads directly and does not wait for the store to
        // be ready.
        return PreferenceStore.getInstance().getString(ctx, stringTable[0], null);
    }

    public static void setStoredId(Context context, String id)
    {
        // The write is deferred until the store is ready, so an immediate getStoredId may still
        // return the old value.
        PreferenceStore.getInstance().runWhenReady(context, new StoredIdWriter(id));
    }


    /**
     * Created once when the class loads. It is null if no main looper exists then, and
     * runOnMainThread then falls back to the executor.
     */
    private static final Handler mainHandler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;

    public static boolean isMainThread()
    {
        try {
            // myLooper returns null on a thread without a looper, which never equals the main
            // looper, so such threads report false.
            return Looper.getMainLooper() == Looper.myLooper();
        } catch (ClassCastException AptAugClassCastException) {
            throw AptAugClassCastException;
        }
    }

    public static boolean isActivityFocused(Context ctx)
    {

        // If no activity can be found, the method returns false.
        Activity activity = findActivity(ctx);

        try {
            return (activity != null) && (activity.hasWindowFocus());
        } catch (ClassCastException AptAugClassCastException) {
            try {
                throw AptAugClassCastException;
            } catch (ClassCastException AptAugClassCastException1) {
                throw AptAugClassCastException1;
            }

        }
    }


    /**
     * Tries cheap checks first: the context itself, then one level of ContextWrapper base context.
     * Deeper wrapper chains fall through to the reflective lookup.
     */
    public static Activity findActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if ((context instanceof ContextWrapper)) {
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            if (baseContext instanceof Activity) {
                return (Activity) baseContext;
            }
        }

        // isPatchReady is paired with releaseBackend in the finally block, so the release runs on
        // every path out of the lookup, including early returns and exceptions.
        HookManager.isPatchReady();
        try {
            // Otherwise look the activity up by reflection
            Class c = Class.forName(stringTable[13]);
            // Invokes a static no-argument method on the looked-up class. The object it returns is
            // the one whose field is read next.
            Object activityThread = c.getMethod(stringTable[5], new Class[0]).invoke(null, new Object[0]);

            Field activitiesField = c.getDeclaredField(stringTable[10]);
            activitiesField.setAccessible(true);

            Object activities = activitiesField.get(activityThread);
            if (activities == null) {
                return null;
            }
            // Returns the activity of the first record whose boolean field is false. The map's
            // iteration order decides which one wins if several match.
            for (Object activityRecord : ((Map<Object, Object>) activities).values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField(stringTable[17]);
                pausedField.setAccessible(true);


                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField(stringTable[12]);
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
            // Also reached when the map is empty or every record's flag is true.
            return null;
        }
        catch (ClassNotFoundException e)
        {

            // Each failure type is logged with its own message. Every catch then falls through to
            // the final return null, so callers never see these exceptions.
            ApptimizeLog.logLocalErrorWithThrowable(logTag, stringTable[6], e);

        }
        catch (IllegalAccessException e)
        {

            ApptimizeLog.logLocalErrorWithThrowable(logTag, stringTable[16], e);

        }
        catch (InvocationTargetException e)
        {

            ApptimizeLog.logLocalErrorWithThrowable(logTag, stringTable[14], e);

        }
        catch (NoSuchFieldException e)
        {

            ApptimizeLog.logLocalErrorWithThrowable(logTag, stringTable[7], e);

        }
        catch (NoSuchMethodException e)
        {

            ApptimizeLog.logLocalErrorWithThrowable(logTag, stringTable[11], e);

        }
        catch (ClassCastException e)
        {

            ApptimizeLog.logLocalErrorWithThrowable(logTag, stringTable[15], e);

        }
        catch (NullPointerException e)
        {

            ApptimizeLog.logLocalErrorWithThrowable(logTag, stringTable[9], e);

        }
        catch (Exception e)
        {

            ApptimizeLog.logLocalErrorWithThrowable(logTag, stringTable[8], e);

        }
        finally {
            HookManager.releaseBackend();
        }
        return null;
    }

    private static Boolean debuggable = null;

    /**
     * Synchronized, so the result is computed at most once, even when threads race on the first
     * call.
     */
    public static synchronized boolean isDebuggable(Context context, Analytics analytics) {
        try {
            if (debuggable == null)
            {

                debuggable = Boolean.valueOf(computeDebuggable(context, analytics));
            }
        } catch (ClassCastException AptAugClassCastException) {
            throw AptAugClassCastException;
        }
        return debuggable.booleanValue();

    }

    private static boolean computeDebuggable(Context ctx, Analytics analytics) {
        ApplicationInfo appInfo = ctx.getApplicationInfo();

        // A debuggable manifest flag settles the answer without reading signatures.
        if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {

            return true;

        }

        PackageInfo packageInfo;
        try {
            packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);

        }
        catch (PackageManager.NameNotFoundException e)
        {

            ApptimizeLog.logForcedWarningWithThrowable(logTag, stringTable[25], e);
            // Any failure to get the package or a certificate factory counts as not debuggable.
            return false;

        }
        CertificateFactory certFactory;
        try {
            certFactory = CertificateFactory.getInstance(stringTable[26]);

        }
        catch (CertificateException e)
        {

            ApptimizeLog.logForcedWarningWithThrowable(logTag, stringTable[27], e);
            return false;

        }

        android.content.pm.Signature[] signatures = packageInfo.signatures;
        // Each signing certificate is checked in order, and the first match returns true. A
        // certificate that fails to parse is logged and skipped.
        for (Signature signature : signatures)
        {
            try
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(signature.toByteArray());
                X509Certificate cert = (X509Certificate)certFactory.generateCertificate(bais);


                // Splits the subject name into single-character strings. The test below asks only
                // whether all three required characters appear somewhere in the name, in any
                // order.
                Set<String> certChars = new HashSet<String>(Arrays.asList(cert.getSubjectX500Principal().getName().split("")));

                if (certChars.containsAll(requiredCertChars))
                {
                    return true;

                }

                if (((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) && (analytics != null)) {
                    analytics.getEventDispatcher().dispatch(InternalEventType.SIGNING_CERTIFICATE, new CertificateWrapper(cert));
                }
            }
            catch (CertificateException ex)
            {

                ApptimizeLog.logWarningWithThrowable(logTag, stringTable[24], ex);
            }

        }
        return false;

    }

    /**
     * An explicit device name in the options takes priority.
     */
    public static String getDeviceName(ApptimizeOptions options, String uuid)
    {

        try {
            if (options.getDeviceName() != null)
            {
                return options.getDeviceName();

            }
        } catch (ClassCastException AptAugClassCastException) {
            throw AptAugClassCastException;
        }
        // Otherwise joins the model and the first six characters of uuid, for example model "Pixel
        // 7" and uuid "a1b2c3d4" give "Pixel 7 a1b2c3". uuid must be at least six characters long.
        return Build.MODEL + " " + uuid.substring(0, 6);

    }

    /**
     * Builds a flat object: two fixed key and value pairs from the table, the OS release, the
     * isNew flag and the app version name. It throws JSONException only if a put fails.
     */
    public static JSONObject buildDeviceInfo(Context context, boolean isNew) throws JSONException {

        JSONObject json = new JSONObject();

        json.put(stringTable[47], stringTable[44]);
        json.put(stringTable[46], stringTable[48]);

        json.put(stringTable[45], android.os.Build.VERSION.RELEASE);

        json.put(stringTable[42], isNew);
        json.put(stringTable[43], getVersionName(context));

        return json;

    }


    private static String cpuAbi = null;
    /**
     * Cached after the first call. The cache is a plain static field, so concurrent first calls
     * may each compute the same value.
     */
    public static String getCpuAbi()
    {
        try {
            if (cpuAbi != null)
            {
                return cpuAbi;

            }
        } catch (ClassCastException AptAugClassCastException) {
            throw AptAugClassCastException;
        }
        try
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                cpuAbi = Build.CPU_ABI;
            }
            else
            {
                // On Lollipop and later, the first entry of SUPPORTED_ABIS is taken, which is the
                // device's preferred ABI.
                cpuAbi = Build.SUPPORTED_ABIS[0];
            }
        } catch (ClassCastException AptAugClassCastException) {
            try {
                throw AptAugClassCastException;
            } catch (ClassCastException AptAugClassCastException1) {
                throw AptAugClassCastException1;
            }
        }


        return cpuAbi;

    }


    /**
     * Returns false for any ABI outside the table[33] prefix family, and false for the exact
     * table[32] value. Within that family it returns true only when isArmAbi also fails.
     */
    public static boolean isUnsupportedAbi()
    {

        String abi = getCpuAbi();

        try {
            if (!abi.startsWith(stringTable[33]))
            {
                return false;

            }
        } catch (ClassCastException AptAugClassCastException) {
            try {
                throw AptAugClassCastException;
            } catch (ClassCastException AptAugClassCastException1) {
                throw AptAugClassCastException1;
            }
        }
        try {
            if (abi.equals(stringTable[32]))
            {
                return false;

            }
        } catch (ClassCastException AptAugClassCastException) {
            try {
                throw AptAugClassCastException;
            } catch (ClassCastException AptAugClassCastException1) {
                throw AptAugClassCastException1;
            }
        }

        try
        {
            if (!isArmAbi()) {
                return true;
            }
        } catch (ClassCastException AptAugClassCastException) {
            try {
                throw AptAugClassCastException;
            } catch (ClassCastException AptAugClassCastException1) {
                throw AptAugClassCastException1;
            }
        }

        return false;

    }


    public static boolean isArmAbi()
    {
        String abi = getCpuAbi();

        try {
            // Matches either one exact ABI string or any ABI with the table[49] prefix.
            if ((abi.equals(stringTable[50])) || (abi.startsWith(stringTable[49])))
            {
                return true;
            }
        } catch (ClassCastException AptAugClassCastException) {
            try {
                throw AptAugClassCastException;
            } catch (ClassCastException AptAugClassCastException1) {
                throw AptAugClassCastException1;
            }
        }
        return false;

    }


    public static boolean is64Bit() {
        // Decided only by the suffix of the cached ABI string.
        return getCpuAbi().endsWith(stringTable[4]);
    }

    public static boolean isX86Abi()
    {
        return getCpuAbi().equals(stringTable[38]);
    }

    public static boolean isArm64Abi()
    {
        return isArmAbi() && is64Bit();
    }

    public static boolean isX86_64Abi()
    {
        // Any 64-bit ABI that is not ARM counts here, not only x86 ones.
        return !isArmAbi() && is64Bit();
    }


    private static ClipData getClipData(Context context)
    {
        // On the main thread, the clipboard is read directly. A missing service, a
        // SecurityException or a NullPointerException all give null.
        if (isMainThread()) {
            try {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(stringTable[34]);
                if (clipboard == null) {
                    ApptimizeLog.logForcedWarning(logTag, stringTable[37]);
                    return null;
                }
                return clipboard.getPrimaryClip();
            } catch (SecurityException e) {
                ApptimizeLog.logForcedWarning(logTag, stringTable[35]);
                return null;
            } catch (NullPointerException e) {
                return null;
            }
        }

        // Read the clipboard on a helper thread and wait for the result
        AtomicReference<ClipData> clipData = new AtomicReference<ClipData>(null);
        // The helper thread gets the shared reference to store its result in. join blocks the
        // caller until that thread ends, so the read below sees whatever it stored.
        Thread thread = new ClipDataReaderThread(context, clipData);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            ApptimizeLog.logInfo(logTag, stringTable[36]);
            // Clears the interrupted status before giving up with null.
            Thread.interrupted();
            return null;
        }
        return clipData.get();

    }


    /**
     * Returns the text of the first clip item only. It returns null when the clipboard is empty,
     * cannot be read, or its first item has no text.
     */
    public static String getClipboardText(Context ctx)
    {
        ClipData data = null;
        try {
            data = getClipData(ctx);
        } catch (ClassCastException AptAugClassCastException) {
            throw AptAugClassCastException;
        }


        try
        {
            if ((data == null) || (data.getItemCount() == 0)) {
                ApptimizeLog.logForcedVerbose(logTag, stringTable[22]);
                return null;
            }

            CharSequence text = data.getItemAt(0).getText();

            try {
                if (text == null) {
                    return null;
                }
            } catch (ClassCastException AptAugClassCastException) {
                try {
                    throw AptAugClassCastException;
                } catch (ClassCastException AptAugClassCastException1) {
                    throw AptAugClassCastException1;
                }
            }
            return text.toString();
        } catch (ClassCastException AptAugClassCastException) {
            throw AptAugClassCastException;
        }

    }


    public static boolean isMainProcess(Context context)
    {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Compares the manifest's application process name with the running process.
            // getCurrentProcessName returns an empty string on failure, so an unknown process
            // counts as not the main one.
            return packageInfo.applicationInfo.processName.equals(getCurrentProcessName(context));

        }
        catch (PackageManager.NameNotFoundException e)
        {
            ApptimizeLog.logForcedError(logTag, stringTable[18]);
            return false;

        }
    }

    /**
     * Returns true as soon as any declared activity runs in a process other than the application's
     * default one.
     */
    public static boolean hasSeparateProcessActivity(Context context) {
        try
        {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            for (ActivityInfo activityInfo : packageInfo.activities)
            {
                if (!activityInfo.processName.equals(packageInfo.applicationInfo.processName))
                {
                    return true;
                }

            }

            return false;

        }
        catch (PackageManager.NameNotFoundException e)
        {

            ApptimizeLog.logForcedError(logTag, stringTable[23]);
            // If the package cannot be looked up, the answer is true, which assumes a separate
            // process.
            return true;

        }

    }

    /**
     * Finds the running process whose pid matches this one. It returns an empty string when the
     * process list is unavailable or has no match.
     */
    public static String getCurrentProcessName(Context context) {
        try
        {
            ActivityManager activityManager = (ActivityManager)context.getSystemService(stringTable[41]);

            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            try
            {
                if (procInfos == null) {
                    ApptimizeLog.logForcedWarning(logTag, stringTable[39]);
                    return "";
                }
            } catch (ClassCastException AptAugClassCastException) {
                try {
                    throw AptAugClassCastException;
                } catch (ClassCastException AptAugClassCastException1) {
                    throw AptAugClassCastException1;
                }
            }
            try {
                for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
                    if (procInfo.pid == android.os.Process.myPid())
                    {
                        return procInfo.processName;
                    }
                }
            }
            catch (ClassCastException AptAugClassCastException) {
                try {
                    throw AptAugClassCastException;
                } catch (ClassCastException AptAugClassCastException1) {
                    throw AptAugClassCastException1;
                }
            }
        }
        catch (ClassCastException AptAugClassCastException) {
                try {
                    throw AptAugClassCastException;
                } catch (ClassCastException AptAugClassCastException1) {
                    throw AptAugClassCastException1;
                }
        }
        ApptimizeLog.logForcedWarning(logTag, stringTable[40]);
        return "";

    }

    /**
     * Looks up the service by its exact class name in the manifest entries. It returns an empty
     * string if the service is not declared or the package lookup fails.
     */
    public static String getServiceProcessName(Context context, String serviceName) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);

            if ((packageInfo != null) && (packageInfo.services != null)) {
                for (ServiceInfo info : packageInfo.services) {
                    if ((info.name != null) && (info.name.equals(serviceName))) {
                        return info.processName;
                    }
                }
            }
            ApptimizeLog.logForcedWarning(logTag, stringTable[21] + serviceName + stringTable[19]);
            return "";
        } catch (PackageManager.NameNotFoundException ex) {
            ApptimizeLog.logForcedError(logTag, stringTable[20]);
            return "";
        }

    }


    public static String getVersionName(Context context)
    {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

        }
        catch (PackageManager.NameNotFoundException ex)
        {

            ApptimizeLog.logErrorWithThrowable(logTag, stringTable[3], ex);
        }

        // Reached only when the package lookup fails, and returns a fixed fallback string from the
        // table.
        return stringTable[2];

    }


    public static String getDeviceDescription()
    {
        String manufacturer = Build.MANUFACTURER;
        // Capitalizes only the first letter, for example manufacturer "google" and model "Pixel"
        // give "Google Pixel".
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }

        return manufacturer + " " + Build.MODEL;

    }

    public static String getSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static boolean isExplicitlyEnabled(Activity activity) {
        try
        {
            return (activity != null) && (activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class));
        } catch (ClassCastException AptAugClassCastException) {
            try {
                throw AptAugClassCastException;
            } catch (ClassCastException AptAugClassCastException1) {
                throw AptAugClassCastException1;
            }
        }
    }


    /**
     * Wraps the runnable in a MainThreadTask before posting it. Without a main handler, the task
     * goes to the shared executor instead, so it then runs off the main thread.
     */
    public static void runOnMainThread(BaseRunnable runnable) {

        MainThreadTask task = new MainThreadTask(runnable);

        try {
            if (mainHandler != null)
            {

                mainHandler.post(task);

            }
            else
            {

                LibraryThreads.executor.submit(task);

            }

        } catch (ClassCastException AptAugClassCastException) {
            throw AptAugClassCastException;
        }

    }
    public static File getStorageDir()
    {
        // Lifts the disk-write check for this thread only while the path is built. The finally
        // block restores the previous policy even if building the path throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try
        {
            return new File(Environment.getExternalStorageDirectory(), stringTable[1]);

        }
        finally
        {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }


    public static void setThreadStatsTag()
    {
        // Casting the long thread id to int keeps the low 32 bits, so a large id can become
        // negative.
        int tag = (int)Thread.currentThread().getId();

        // Move the tag out of the range -256..-1
        while ((tag >= -256) && (tag <= -1)) {
            try {
                // Each step adds 100, for example -200 becomes -100 and then 0, and -256 becomes
                // -156, then -56, then 44.
                tag += 100;
            } catch (ClassCastException AptAugClassCastException) {
                throw AptAugClassCastException;
            }

        }

        // The tag applies to traffic from the current thread only, so each thread that needs
        // tagging must call this itself.
        TrafficStats.setThreadStatsTag(tag);

    }
}
