/*
 * Static view helpers: the activity's decor view used as the root, the screen position of a view's
 * parent, and a hash over class name, id and size.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.ViewParent;

final class ViewUtils {
    private ViewUtils() {
    }

    static View getRootView(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    // Screen position of the view's parent, to which the view's own left and top are added.
    static Point getLocationOnScreen(View view) {
        ViewParent parent = view.getParent();
        // A null parent, or one that is not a View, gives the origin (0, 0).
        if (!(parent instanceof View)) {
            return new Point(0, 0);
        }
        int[] location = new int[2];
        ((View) parent).getLocationOnScreen(location);
        return new Point(location[0], location[1]);
    }

    // Hash of what identifies a view's look among its kind: class, id and size.
    static int attributeHash(View view) {
        // Each field is folded in with the usual 31 multiplier, and the int may overflow and wrap,
        // which a hash allows.
        int hash = view.getClass().getName().hashCode();
        hash = 31 * hash + view.getId();
        hash = 31 * hash + view.getWidth();
        return 31 * hash + view.getHeight();
    }
}
