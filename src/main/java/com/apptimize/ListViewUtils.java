/*
 * A static helper that reads the scroll position of adapter-backed groups such as ListView.
 */
package com.apptimize;

import android.view.ViewGroup;
import android.widget.AdapterView;

final class ListViewUtils {
    private ListViewUtils() {
    }

    // First visible adapter position of a list, or -1 for other groups.
    static int getListPosition(ViewGroup group) {
        // Only AdapterView subclasses have adapter positions; any other group, or null, gives -1.
        if (group instanceof AdapterView) {
            return ((AdapterView<?>) group).getFirstVisiblePosition();
        }
        return -1;
    }
}
