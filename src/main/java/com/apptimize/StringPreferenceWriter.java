/*
 * Holds a key and a text fixed at construction and writes them on every apply, so one instance can
 * be applied more than once.
 */
package com.apptimize;

import android.content.SharedPreferences;

// Stores a text under a key of the library's preferences.
final class StringPreferenceWriter implements PreferenceModifier {
    final String key;
    final String value;

    StringPreferenceWriter(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public void apply(SharedPreferences preferences, SharedPreferences.Editor editor) {
        // Only the editor is used; an existing value under the key is replaced.
        editor.putString(key, value);
    }
}
