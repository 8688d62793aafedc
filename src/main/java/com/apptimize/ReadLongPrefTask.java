/*
 * Reads one long preference on the running thread and stores it, boxed, in the shared
 * AtomicReference. The read returns defValue when the key is absent, and StrictMode disk reads are
 * allowed only while it runs.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class ReadLongPrefTask extends BaseRunnable {
    final PreferenceStore store;
    final AtomicReference value;
    final Context appContext;
    final String key;
    final long defValue;
    
    ReadLongPrefTask(final PreferenceStore store, final AtomicReference value, final Context appContext, final String key, final long defValue) {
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
            // getPreferences may load the preferences file from disk, so the relaxed policy must
            // already be in place before this line.
            this.value.set(this.store.getPreferences(this.appContext).getLong(this.key, this.defValue));
        }
        finally {
            // Restoring the policy in finally puts it back even if the lookup or getLong throws,
            // so the thread does not keep allowing disk reads.
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
