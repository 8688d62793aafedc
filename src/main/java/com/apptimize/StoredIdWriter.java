/*
 * A PreferenceModifier carrying the id fixed at construction; apply changes one entry through the
 * editor and does not read preferences.
 */
package com.apptimize;

import android.content.SharedPreferences;

// Stores the user id under the key AppUtils.getStoredId reads.
final class StoredIdWriter implements PreferenceModifier {
    final String id;

    StoredIdWriter(String id) {
        this.id = id;
    }

    @Override
    public void apply(SharedPreferences preferences, SharedPreferences.Editor editor) {
        // A null id removes the stored entry instead of writing a value.
        if (id == null) {
            editor.remove(AppUtils.stringTable[0]);
        } else {
            editor.putString(AppUtils.stringTable[0], id);
        }
    }
}
