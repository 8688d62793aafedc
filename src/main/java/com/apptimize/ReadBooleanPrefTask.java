/*
 * Reads one boolean preference on the running thread and stores it, boxed, in the shared
 * AtomicReference. The read returns defValue when the key is absent, and StrictMode disk reads are
 * allowed only while it runs.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class ReadBooleanPrefTask extends BaseRunnable {
    final PreferenceStore store;
    final AtomicReference value;
    final Context appContext;
    final String key;
    final boolean defValue;
    
    ReadBooleanPrefTask(final PreferenceStore store, final AtomicReference value, final Context appContext, final String key, final boolean defValue) {
        this.store = store;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }
    
    @Override
    public void run() {
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            // getPreferences may load the preferences file from disk, which is why the relaxed
            // policy must already be in place before this line.
            this.value.set(this.store.getPreferences(this.appContext).getBoolean(this.key, this.defValue));
        }
        finally {
            // Restoring the policy in finally puts it back even if getPreferences or getBoolean
            // throws, so disk reads stay allowed only for this one read.
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
