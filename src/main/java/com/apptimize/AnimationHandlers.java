/*
 * Registers one handler that maps the "rotation" property of any View to its getRotation and
 * setRotation, with values boxed as Float.
 */
package com.apptimize;

import android.view.View;

// Transform properties of every view.
final class AnimationHandlers extends PropertyHandler<View> {
    static void register(HandlerRegistry registry) {
        registry.register("rotation", View.class, Float.class, new AnimationHandlers());
    }

    @Override
    Object get(View view) {
        return view.getRotation();
    }

    @Override
    void set(View view, Object value) {
        // Throws ClassCastException for any value that isn't a Float, the value type given at
        // registration.
        view.setRotation((Float) value);
    }
}
