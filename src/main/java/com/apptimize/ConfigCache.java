/*
 * Decides whether the current device and process count as initialized, blocked or enabled, using
 * stored cache entries, a leftover cache file and device-ID sets kept as JSON arrays in
 * PreferenceStore. The constructor resolves the process name first, because the store, config and
 * file names derived from it choose which entries load. It then folds the file and entries into
 * cacheValue, recording the device ID whenever a value is found. applyRemoteSets can later store a
 * new set from a server response and switch the object to initialized. isEnabled, logMessage and
 * flushEvents read that state.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigCache {
    // Message, key and file-name strings used below, stored XOR-encoded.
    private static final String[] strings = decode(new String[] {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", ""
    });

    private static final String logTag = ConfigCache.class.getSimpleName();

    private final Context appContext;

    /**
     * Empty unless the constructor's lookup finds this process; every key and file name below
     * branches on whether it is empty.
     */
    private String processName = "";

    /**
     * Loaded at construction; flushEvents reports primaryCache once and then sets it to null.
     */
    CacheEntry primaryCache = null;
    CacheEntry secondaryCache = null;

    /**
     * Reason found during construction, or null when none was found; it appears in log lines and
     * in the cache-state event.
     */
    private String cacheValue = null;
    private boolean initialized = false;

    private boolean remoteUpdated = false;
    /**
     * Copies possiblyInBackground and is used only to choose the log prefix in logMessage.
     */
    private final boolean debugEnabled;
    private final boolean blocked;

    /**
     * Null on both early-return paths of the constructor, so readCacheFile, writeCacheFile and
     * deleteCacheFile depend on the full constructor path having run.
     */
    private final File cacheFile;

    /**
     * Each character is XORed with a mask that repeats every five positions, so position 7 uses 7
     * % 5 = 2 and mask 41. XOR undoes itself, so the same loop works in both directions; results
     * are interned.
     */
    private static String[] decode(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 42;
                        break;
                    case 1:
                        mask = 11;
                        break;
                    case 2:
                        mask = 41;
                        break;
                    case 3:
                        mask = 53;
                        break;
                    default:
                        mask = 56;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Order matters: the process name must be set before storeKey, configKey and cacheFileName are
     * called, and the file and entries must be read before the device sets decide the final
     * initialized state.
     */
    public ConfigCache(Context context, Analytics analytics, boolean hasConfig, boolean possiblyInBackground) {
        appContext = context.getApplicationContext();

        debugEnabled = possiblyInBackground;

        // With neither flag set, nothing is loaded and the object starts initialized, so isEnabled
        // returns false while logMessage still logs.
        if (!possiblyInBackground && !hasConfig) {
            cacheFile = null;
            blocked = false;
            cacheValue = null;
            remoteUpdated = false;
            initialized = true;
            return;
        }

        // Below KitKat the object takes the same loaded-nothing, initialized state and also logs a
        // warning.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            cacheFile = null;
            blocked = false;
            cacheValue = null;
            remoteUpdated = false;
            initialized = true;
            Apptimize.logWarning(strings[33]);
            return;
        }

        if (hasConfig) {
            try {
                // Look up the name of the current process; failures leave it empty.
                int pid = android.os.Process.myPid();
                ActivityManager manager = (ActivityManager)context.getSystemService(strings[30]);
                for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                    if (processInfo.pid == pid) {
                        processName = processInfo.processName;
                        break;
                    }
                }
            }
            catch (Exception e) {
            }
        }

        // The key depends on processName, so separate processes load separate entries.
        primaryCache = CacheManager.loadEntry(context, analytics, storeKey());
        if (primaryCache != null)
        {
            String contentLog = strings[32] + primaryCache.getTimestamp().getTime() + " " + primaryCache.getTimestamp() + strings[26] + primaryCache.getContent();
            ApptimizeLog.logLocalDebug(logTag, contentLog);
        }
        secondaryCache = CacheManager.loadAltEntry(context, analytics, configKey());
        if (secondaryCache != null)
        {
            ApptimizeLog.logLocalDebug(logTag, strings[35] + secondaryCache.getTimestamp().getTime() + " " + secondaryCache.getTimestamp());
        }

        // Permits the disk read on this thread under StrictMode; finally restores the earlier
        // policy even if reading throws.
        final StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        try {
            cacheFile = new File(context.getCacheDir(), cacheFileName());
            cacheValue = readCacheFile();
        } finally {
            StrictMode.setThreadPolicy(policy);
        }

        // A leftover file counts as a found value; it is deleted after the device ID is stored, so
        // it is consumed once.
        if (cacheValue != null) {
            recordDeviceId();
            //noinspection ResultOfMethodCallIgnored
            cacheFile.delete();
        }

        // A matching marker at the start of the primary entry's content replaces any value taken
        // from the file.
        if (primaryCache != null && primaryCache.getContent() != null && primaryCache.getContent().length() > 0)
        {
            String[] parts = primaryCache.getContent().split("");
            if (parts.length > 0 && parts[0].equals(strings[28])) {
                cacheValue = strings[31];
                recordDeviceId();
            }
        }

        // Checked only when nothing earlier set a value. Example: secondary at 1,000,000 ms and
        // primary at 1,050,000 ms gives 1,050,000 < 1,060,000, so a value is set; primary at
        // 1,070,000 ms would not set one.
        if (cacheValue == null && primaryCache != null && secondaryCache != null)
        {
            // Primary entry is less than a minute newer than the secondary one
            if (primaryCache.getTimestamp().getTime() < secondaryCache.getTimestamp().getTime() + (60 * 1000)) {
                cacheValue = strings[37];
                recordDeviceId();
            }
        }

        // The field is final, so blocked is fixed here for this object's whole lifetime.
        final Set<String> blockedDevices = readStringSet(strings[34]);
        blocked = blockedDevices.contains(DeviceIdentity.getDeviceId());

        ApptimizeLog.logLocalDebug(logTag, strings[29] + blocked + strings[27] + blockedDevices);

        final Set<String> remoteUpdatedDevices = readStringSet(strings[36]);
        remoteUpdated = remoteUpdatedDevices.contains(DeviceIdentity.getDeviceId());

        // A device already in the remote-updated set starts initialized, so isEnabled returns
        // false for it.
        initialized = remoteUpdated;
    }

    /**
     * Returns the first token of the file, read with the stored charset and delimiter, or null
     * when the file is absent. An empty file makes next() throw, and the catch turns that into
     * null, as it does for any read error.
     */
    public String readCacheFile() {
        if (!cacheFile.exists()) {
            return null;
        }

        Scanner scanner = null;
        try {
            scanner = new Scanner(cacheFile, strings[1]);
            return scanner.useDelimiter(strings[0]).next();
        } catch (Exception e) {
            ApptimizeLog.logLocalDebug(logTag, strings[2] + e);
            return null;
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
    }

    /**
     * Adds this device's ID to a JSON-array set in PreferenceStore, and the HashSet absorbs a
     * repeated ID. It also logs cacheValue, so callers set that field first.
     */
    private void recordDeviceId() {
        final String deviceId = DeviceIdentity.getDeviceId();
        ApptimizeLog.logForcedWarning(logTag, strings[13] + cacheValue);

        final Set<String> devices = readStringSet(strings[12]);
        devices.add(deviceId);

        final JSONArray jsonArray = new JSONArray(devices);

        writeString(strings[11], jsonArray.toString());
    }

    /**
     * Stores one device set from the given response, and sets state to initialized if the current device
     * is included in another set of that response.
     */
    public void applyRemoteSets(JSONObject response) {
        // Parsed before the try so the finally block can still test membership if storing the
        // other set fails.
        final Set<String> remoteUpdatedIds = parseStringSet(response, strings[8]);

        try {
            final Set<String> remoteDisabledSet = parseStringSet(response, strings[6]);
            // Overwrites the stored set with the set from the response; a missing key stores an
            // empty array.
            writeString(strings[7], new JSONArray(remoteDisabledSet).toString());

        } finally {
            if (remoteUpdatedIds.contains(DeviceIdentity.getDeviceId())) {
                boolean needsCallback = false;

                // needsCallback records the false-to-true change under the lock, so concurrent
                // calls notify once per change, and the callback runs after the lock is released.
                synchronized (this) {
                    if (!initialized) {
                        needsCallback = true;
                    }
                    initialized = true;
                    remoteUpdated = true;
                }

                if (needsCallback) {
                    Apptimize.notifyInitialized();
                }
            }
        }
    }

    /**
     * The per-process form adds the process name and then the device ID; without a process name,
     * the device ID follows the shared prefix directly.
     */
    private String cacheFileName() {
        if (processName.equals("")) {
            return strings[38] + DeviceIdentity.getDeviceId();
        }
        else {
            return strings[39] + processName + "" + DeviceIdentity.getDeviceId();
        }
    }

    /**
     * Gives a per-process key for the primary entry when the process name is known, and a shared
     * key otherwise.
     */
    private String storeKey() {
        if (processName.equals("")) {
            return strings[24];
        }
        else {
            return strings[25] + processName;
        }
    }

    private String fallbackKey() {
        return strings[40];
    }

    /**
     * Uses the same scheme as storeKey, for the entry loaded with loadAltEntry.
     */
    private String configKey() {
        if (processName.equals("")) {
            return strings[14];
        }
        else {
            return strings[15] + processName;
        }
    }

    /**
     * Absolute path of the primary entry's storage, resolved through CacheManager.
     */
    public String getConfigPath(Context context) {
        return CacheManager.getCacheFile(context, storeKey()).getAbsolutePath();
    }

    /**
     * Joins the fallback name to external storage when DebugFlags.useExternalStorage is set, and
     * otherwise to CacheManager's location.
     */
    public String getCachePath(Context context) {
        File file;
        if (DebugFlags.useExternalStorage) {
            file = new File(AppUtils.getStorageDir(), fallbackKey());
        }
        else {
            file = CacheManager.getCacheFile(context, fallbackKey());
        }
        return file.getAbsolutePath();
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    public synchronized void setInitialized(boolean value) {
        initialized = value;
    }

    /**
     * Returns false and logs nothing until initialized. The remote-updated prefix, which includes
     * the device ID, wins over the debug prefix, then a default. The found cache value, if any,
     * goes between prefix and message. A level outside the five handled ones logs nothing but
     * still returns true.
     */
    public boolean logMessage(ApptimizeOptions.LogLevel logLevel, String tag, String message) {
        if (!isInitialized()) {
            return false;
        }

        String logPrefix;
        if (remoteUpdated) {
            logPrefix = strings[20] + DeviceIdentity.getDeviceId() + strings[23];
        }
        else if (debugEnabled) {
            logPrefix = strings[22];
        }
        else {
            logPrefix = strings[18];
        }

        String cacheReason = "";
        final String cacheSuffix;
        if (cacheValue != null) {
            cacheReason = strings[21] + cacheValue + "";
        }
        cacheSuffix = cacheReason + strings[19];

        String line = logPrefix + cacheSuffix + message;
        switch (logLevel)
        {
            case VERBOSE:
                ApptimizeLog.logForcedLocalVerbose(tag, line);
                break;
            case DEBUG:
                ApptimizeLog.logForcedLocalDebug(tag, line);
                break;
            case INFO:
                ApptimizeLog.logForcedLocalInfo(tag, line);
                break;
            case WARNING:
                ApptimizeLog.logForcedLocalWarning(tag, line);
                break;
            case ERROR:
                ApptimizeLog.logForcedLocalError(tag, line);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Replaces the file's contents with the string in the stored charset; an unsupported charset
     * is an IOException and yields false. A failed close also yields false, because a return in
     * finally overrides the earlier true.
     */
    public synchronized boolean writeCacheFile(String content) {
        final StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(cacheFile);
                final byte[] bytes = content.getBytes(strings[17]);
                fos.write(bytes, 0, bytes.length);
                fos.flush();
                return true;
            }
            catch (IOException e) {
                return false;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        return false;
                    }
                }
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    /**
     * The result of delete is ignored, so a file that is already gone passes without notice.
     */
    public synchronized void deleteCacheFile() {
        final StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            //noinspection ResultOfMethodCallIgnored
            cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    /**
     * True only when the device is not blocked and initialized is still false; a remote-updated
     * device or either early constructor path makes it false.
     */
    public synchronized boolean isEnabled() {
        return !blocked && !initialized;
    }

    /**
     * A missing key gives an empty set. Malformed JSON is logged, and any elements read before the
     * failure are kept.
     */
    private synchronized Set<String> readStringSet(String key) {
        final Set<String> values = new HashSet<String>();
        final String stringValue = PreferenceStore.getInstance().getString(appContext, key, null);
        if (stringValue != null) {
            try {
                final JSONArray jsonArray = new JSONArray(stringValue);
                for (int i = 0; i != jsonArray.length(); ++i) {
                    values.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                ApptimizeLog.logErrorWithThrowable(logTag, strings[16], e);
            }
        }
        return values;
    }

    private synchronized void writeString(String name, String value) {
        PreferenceStore.getInstance().putString(appContext, name, value);
    }

    /**
     * A missing or non-array key yields an empty set; each unreadable element is logged and
     * skipped while the rest are kept.
     */
    private static Set<String> parseStringSet(JSONObject from, String key) {
        final Set<String> set = new HashSet<String>();
        final JSONArray array = from.optJSONArray(key);
        if (null == array) {
            return set;
        }

        for (int i = 0; i < array.length(); ++i) {
            try {
                set.add(array.getString(i));
            } catch (JSONException e) {
                ApptimizeLog.logErrorWithThrowable(logTag, strings[41], e);
            }
        }
        return set;
    }

    /**
     * primaryCache is nulled after sending, so the primary event goes out at most once per object.
     * The cache-state event goes out on every call that finds a value or a blocked device.
     */
    public void flushEvents(Analytics analytics) {
        if (primaryCache != null) {
            Map<String, Object> properties = new HashMap<String, Object>();
            if (primaryCache.getContent() != null && primaryCache.getContent().length() > 0)
            {
                properties.put(strings[10], primaryCache.getContent());
            }
            analytics.getEventSink().send(EventType.PRIMARY_CACHE, properties);
            primaryCache = null;
        }

        if (cacheValue != null && cacheValue.length() != 0) {
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put(strings[9], cacheValue);
            analytics.getEventSink().send(EventType.CACHE_STATE, properties);
        } else if (blocked) {
            analytics.getEventSink().send(EventType.CACHE_STATE);
        }
    }

    /**
     * listFiles returns null when the directory cannot be listed. Each file whose name starts with
     * one of the three prefixes is loaded through CacheManager.loadEntry, with its name as the
     * key, and the result is discarded.
     */
    public static void cleanupOldFiles(Context context, Analytics analytics) {
        File[] files = CacheManager.getCacheDir(context).listFiles();
        if (files == null || files.length <= 0) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith(strings[5]) ||
                file.getName().startsWith(strings[3]) ||
                file.getName().startsWith(strings[4])) {
                CacheManager.loadEntry(context, analytics, file.getName());
            }
        }
    }
}
