/*
 * Singleton over one private SharedPreferences file named after the class, opened lazily from the
 * application context. Modifiers given to runWhenReady before load are queued; load opens the
 * file, sets loaded and runs the queue in order. Once loaded, each modifier runs at once on the
 * caller's thread through WritePrefsTask. putString goes straight to WritePrefsTask and never
 * waits for load.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

// The library's SharedPreferences; changes asked for before load() are applied once it has run.
final class PreferenceStore {
    private static final PreferenceStore instance = new PreferenceStore();
    private static Analytics analytics;

    private SharedPreferences preferences;
    private boolean loaded;
    private final List<PreferenceModifier> pending = new ArrayList<PreferenceModifier>();

    static PreferenceStore getInstance() {
        return instance;
    }

    static void register(Analytics environment) {
        analytics = environment;
    }

    synchronized SharedPreferences getPreferences(Context context) {
        if (preferences == null) {
            // The application context keeps the cached preferences from holding an activity; the
            // first call fixes the instance for the singleton's life.
            preferences = context.getApplicationContext()
                    .getSharedPreferences(PreferenceStore.class.getName(), Context.MODE_PRIVATE);
        }
        return preferences;
    }

    void load(Context context) {
        List<PreferenceModifier> waiting;
        // The queue is copied and cleared under the lock but run outside it, so other callers
        // aren't held while it runs. A modifier arriving during the drain either joins the queue
        // before loaded is set or runs directly, so it may run before the queued ones finish.
        synchronized (this) {
            getPreferences(context);
            loaded = true;
            waiting = new ArrayList<PreferenceModifier>(pending);
            pending.clear();
        }
        for (PreferenceModifier modifier : waiting) {
            new WritePrefsTask(this, context, modifier).run();
        }
    }

    void runWhenReady(Context context, PreferenceModifier modifier) {
        synchronized (this) {
            if (!loaded) {
                pending.add(modifier);
                return;
            }
        }
        new WritePrefsTask(this, context, modifier).run();
    }

    String getString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    void putString(Context context, String key, String value) {
        new WritePrefsTask(this, context, new StringPreferenceWriter(key, value)).run();
    }
}
