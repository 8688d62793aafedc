/*
 * Posts a DeferredSetupTask that wraps this task to the platform lifecycle, then traces how much
 * clock time that posting took. The setup itself happens later, when the lifecycle runs the
 * deferred task; that task reads the properties held here. The message texts are decoded once at
 * class load, so they are ready before any run.
 */
package com.apptimize;

import android.content.Context;

import java.util.Properties;

final class ConfigurableSetupTask extends BaseRunnable {
    /**
     * Filled once by the static block; run puts index 1 before the elapsed time and index 0 after
     * it.
     */
    private static final String[] messages;
    final Properties configurableProperties;
    final Context context;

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
            // The key repeats every five characters by index. For example, index 7 gives 7 % 5 = 2
            // and key 103, and index 5 wraps back to key 93.
            switch (i % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 75;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded texts share one String instance.
        return new String(chars).intern();
    }

    ConfigurableSetupTask(Properties properties, Context context) {
        this.configurableProperties = properties;
        this.context = context;
    }

    @Override
    public void run() {
        long startTime = Apptimize.platform.getClock().now();

        // This only posts the deferred task and does not wait for it, so the trace below times the
        // post, not the setup.
        Apptimize.platform.getLifecycle().post(new DeferredSetupTask(this));

        long finishTime = Apptimize.platform.getClock().now();
        TraceLog.trace(messages[1] + (finishTime - startTime) + messages[0]);

    }
}
