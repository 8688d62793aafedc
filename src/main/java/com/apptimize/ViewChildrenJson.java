/*
 * Fills itself in the constructor. A view that is not a ViewGroup leaves it empty. Otherwise keys
 * "0", "1" and so on hold each child's class name, so a TextView at index 0 gives "0":
 * "android.widget.TextView".
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

// The class of each child of a view, by child index.
class ViewChildrenJson extends JSONObject {
    ViewChildrenJson(ViewBinding binding, View view) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            try {
                put(Integer.toString(i), group.getChildAt(i).getClass().getName());
            } catch (JSONException e) {
                // A child whose entry fails is logged under ViewBinding's tag and skipped.
                ApptimizeLog.logWarningWithThrowable(ViewBinding.TAG, String.valueOf(i), e);
            }
        }
    }
}
