/*
 * Registers one handler under "backgroundResource" for View targets. get returns the current
 * Drawable, and set takes either a resource id or a Drawable, so a value read by get can be set
 * back unchanged.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

// Properties set from the app's resources: a background drawable by resource id. The view's current
// drawable is what is read, and what is set back when the change goes.
final class ResourceHandlers extends PropertyHandler<View> {
    private final Resources resources;

    private ResourceHandlers(Resources resources) {
        this.resources = resources;
    }

    static void register(HandlerRegistry registry, Resources resources) {
        registry.register("backgroundResource", View.class, Object.class, new ResourceHandlers(resources));
    }

    @Override
    Object get(View view) {
        return view.getBackground();
    }

    @Override
    void set(View view, Object value) {
        // Any Number is taken as an id via intValue and loaded with the view's theme; null clears
        // the background, and any other type throws ClassCastException.
        if (value instanceof Number) {
            view.setBackground(resources.getDrawable(((Number) value).intValue(), view.getContext().getTheme()));
        } else {
            view.setBackground((Drawable) value);
        }
    }
}
