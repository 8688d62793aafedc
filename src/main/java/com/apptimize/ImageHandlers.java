/*
 * Reads and writes an ImageView's image alpha as the property imageAlpha. set casts the value, so
 * anything but an Integer throws ClassCastException.
 */
package com.apptimize;

import android.widget.ImageView;

// Properties of image views.
final class ImageHandlers extends PropertyHandler<ImageView> {
    static void register(HandlerRegistry registry) {
        registry.register("imageAlpha", ImageView.class, Integer.class, new ImageHandlers());
    }

    @Override
    Object get(ImageView view) {
        return view.getImageAlpha();
    }

    @Override
    void set(ImageView view, Object value) {
        view.setImageAlpha((Integer) value);
    }
}
