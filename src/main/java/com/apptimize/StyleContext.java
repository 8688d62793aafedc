/*
 * Wraps the view a style is being prepared for; getResources returns that view's resources.
 */
package com.apptimize;

import android.content.res.Resources;
import android.view.View;

// What a style may need from the view it is prepared for.
public class StyleContext {
    final View view;

    StyleContext(View view) {
        this.view = view;
    }

    Resources getResources() {
        return view.getResources();
    }
}
