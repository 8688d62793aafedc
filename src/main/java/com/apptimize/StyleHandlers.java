package com.apptimize;

import android.graphics.Typeface;
import android.widget.TextView;

// Text style (bold, italic) of text views.
final class StyleHandlers {
    private StyleHandlers() {
    }

    static void register(HandlerRegistry registry) {
        registry.register("textStyle", TextView.class, Integer.class,
                new MethodTarget.Getter<TextView, Integer>() {
                    public Integer get(TextView view) {
                        Typeface typeface = view.getTypeface();
                        return typeface == null ? Typeface.NORMAL : typeface.getStyle();
                    }
                },
                new Setter<Integer, TextView>() {
                    public void set(TextView view, Integer value) { view.setTypeface(view.getTypeface(), value); }
                });
    }
}
