/*
 * Uses the PreferenceModifier hook to read rather than write: apply copies one stored string into
 * the shared AtomicReference, where the caller finds it after apply has run.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicReference;

// Reads the stored app key, under the key AppUtils.getStoredKey reads, once the preferences are loaded.
final class StoredKeyCallback implements PreferenceModifier {
    final AtomicReference<String> clientKey;

    StoredKeyCallback(AtomicReference<String> clientKey) {
        this.clientKey = clientKey;
    }

    @Override
    public void apply(SharedPreferences preferences, SharedPreferences.Editor editor) {
        // The editor is unused, and the reference is set to null when nothing is stored under that
        // key.
        clientKey.set(preferences.getString(AppUtils.stringTable[31], null));
    }
}
