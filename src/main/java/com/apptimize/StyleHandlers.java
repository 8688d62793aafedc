/*
 * Reads and writes the textStyle property of a TextView as an Integer; register adds one handler
 * instance under that name.
 */
package com.apptimize;

import android.graphics.Typeface;
import android.widget.TextView;

// Text style (bold, italic) of text views.
final class StyleHandlers extends PropertyHandler<TextView> {
    static void register(HandlerRegistry registry) {
        registry.register("textStyle", TextView.class, Integer.class, new StyleHandlers());
    }

    @Override
    Object get(TextView view) {
        Typeface typeface = view.getTypeface();
        // A view without a typeface reports Typeface.NORMAL.
        return typeface == null ? Typeface.NORMAL : typeface.getStyle();
    }

    @Override
    void set(TextView view, Object value) {
        // Keeps the current typeface and asks for the given style on it; a value that is not an
        // Integer throws ClassCastException.
        view.setTypeface(view.getTypeface(), (Integer) value);
    }
}
