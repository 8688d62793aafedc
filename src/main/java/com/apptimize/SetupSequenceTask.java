/*
 * Runs the setup sequence for the active core. It clears the cached values and state, then
 * initializes the core. Only when the triggering SetupTask set setupAgain does it rebuild storage,
 * the config record, an API client and an SDK parameters manager, and pass them to
 * Apptimize.completeSetup. The stored key is read once and used both for storage setup and for
 * completeSetup. A ConfigException during the rebuild drops the active core.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Properties;

class SetupSequenceTask extends BaseRunnable {
    private static final String[] messages;
    final SetupTask setupTask;

    static {
        String[] encoded = {"", ""};
        messages = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            messages[i] = decode(encoded[i]);
        }
    }

    // Reverses the XOR encoding of the message strings
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 35;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    SetupSequenceTask(SetupTask setupTask) {
        this.setupTask = setupTask;
    }

    @Override
    public void run() {
        ApptimizeLog.logDebug(Apptimize.TAG, messages[0] + setupTask.setupAgain);
        // Both caches are reset before the null-core check, so they are cleared even when there is
        // no core to set up.
        Apptimize.valueCache = new HashMap<>();
        Apptimize.cachedState = null;
        if (Apptimize.activeCore == null) return;

        Context context = Apptimize.activeCore.getContext();
        String appKey = Apptimize.activeCore.getKey();
        // The core is initialized whether or not setupAgain is set; the flag only controls the
        // rebuild that follows.
        Apptimize.activeCore.initialize();

        if (!setupTask.setupAgain) {
            return;
        }
        try  {
            Properties properties = Apptimize.activeCore.getProperties();
            String storedKey = AppUtils.getStoredKey(context, Apptimize.platform);
            DeveloperModeChecker developerModeChecker =
                    new DeveloperModeChecker(Apptimize.activeCore.isDebugMode());

            // Developer mode comes from the core's debug flag. Storage must exist before
            // completeSetup, which receives the same stored key.
            Apptimize.setupStorage(context, storedKey, developerModeChecker.isDeveloperMode());

            ConfigRecord configRecord = Apptimize.buildConfigRecord(properties);
            DeviceSettings deviceSettings =
                    new DeviceSettings(AppUtils.getDeviceDescription(), AppUtils.getSdkVersion());
            // Each rebuild creates a fresh SecureRandom and wires it, together with the shared
            // platform and transport, into the new client.
            ApiClient apiClient =
                    new ApiClient(configRecord,
                            new SecureRandom(),
                            deviceSettings,
                            appKey,
                            Apptimize.platform,
                            Apptimize.transport);
            // Debuggability is read from the same properties that built the config record.
            SdkParametersManager sdkParametersManager = new SdkParametersManager(Apptimize.platform,
                    ApptimizeCore.isDebuggable(properties));

            Apptimize.completeSetup(
                    context,
                    appKey,
                    storedKey,
                    apiClient,
                    developerModeChecker,
                    Apptimize.activeCore.getOptions(),
                    properties,
                    sdkParametersManager
            );

        } catch (ConfigException e) {
            // Only ConfigException is caught here; any other exception from the rebuild leaves run
            // uncaught.
            Log.e(Apptimize.TAG, messages[1], e);
            // the store-less early core goes, so that a later setup starts again
            Apptimize.activeCore = null;
        }
    }
}
