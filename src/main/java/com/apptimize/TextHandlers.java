package com.apptimize;

import android.view.Gravity;
import android.widget.TextView;

// Properties of text views: text, colour, size and gravity.
final class TextHandlers {
    private TextHandlers() {
    }

    static void register(HandlerRegistry registry) {
        registry.register("text", TextView.class, CharSequence.class,
                new MethodTarget.Getter<TextView, String>() {
                    public String get(TextView view) { return view.getText().toString(); }
                },
                new Setter<CharSequence, TextView>() {
                    public void set(TextView view, CharSequence value) { view.setText(value); }
                });
        registry.register("textColor", TextView.class, Integer.class,
                new MethodTarget.Getter<TextView, Integer>() {
                    public Integer get(TextView view) { return view.getCurrentTextColor(); }
                },
                new Setter<Integer, TextView>() {
                    public void set(TextView view, Integer value) { view.setTextColor(value); }
                });
        registry.register("textSize", TextView.class, Float.class,
                new MethodTarget.Getter<TextView, Float>() {
                    public Float get(TextView view) { return view.getTextSize(); }
                },
                new Setter<Float, TextView>() {
                    public void set(TextView view, Float value) { view.setTextSize(value); }
                });
        registry.register("horizontalGravity", TextView.class, Integer.class,
                new MethodTarget.Getter<TextView, Integer>() {
                    public Integer get(TextView view) { return view.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK; }
                },
                GravityProperty.HORIZONTAL);
        registry.register("verticalGravity", TextView.class, Integer.class,
                new MethodTarget.Getter<TextView, Integer>() {
                    public Integer get(TextView view) { return view.getGravity() & Gravity.VERTICAL_GRAVITY_MASK; }
                },
                GravityProperty.VERTICAL);
    }
}
