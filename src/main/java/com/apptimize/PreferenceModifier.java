/*
 * apply may read the current values and writes its change through the editor it is given.
 */
package com.apptimize;

import android.content.SharedPreferences;

// A change to the library's preferences, applied through an editor.
interface PreferenceModifier {
    void apply(SharedPreferences preferences, SharedPreferences.Editor editor);
}
