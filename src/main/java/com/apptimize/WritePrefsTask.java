/*
 * Lets a PreferenceModifier change the store's SharedPreferences through one editor, then commits
 * the edit synchronously. StrictMode disk writes are allowed only for the edit and the commit, and
 * the previous policy is restored afterward.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

class WritePrefsTask extends BaseRunnable {
    final PreferenceStore store;
    final Context appContext;
    final PreferenceModifier modifier;
    
    WritePrefsTask(final PreferenceStore store, final Context appContext, final PreferenceModifier modifier) {
        this.store = store;
        this.appContext = appContext;
        this.modifier = modifier;
    }
    
    @Override
    public void run() {
        // The preferences are fetched before the policy change, so loading them runs under the
        // caller's existing thread policy.
        final SharedPreferences preferences = this.store.getPreferences(this.appContext);
        final StrictMode.ThreadPolicy previousPolicy = StrictMode.allowThreadDiskWrites();
        try {
            final SharedPreferences.Editor editor = preferences.edit();
            this.modifier.apply(preferences, editor);
            // commit writes to disk synchronously on this thread, which is why disk writes are
            // allowed around it.
            editor.commit();
        }
        finally {
            // Restoring the policy in finally means a modifier or commit that throws does not
            // leave disk writes allowed on this thread.
            StrictMode.setThreadPolicy(previousPolicy);
        }
    }
}
