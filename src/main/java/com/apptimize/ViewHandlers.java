package com.apptimize;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

// Properties of every view: alpha, visibility and background colour.
final class ViewHandlers {
    private ViewHandlers() {
    }

    static void register(HandlerRegistry registry) {
        registry.register("alpha", View.class, Float.class,
                new MethodTarget.Getter<View, Float>() {
                    public Float get(View view) { return view.getAlpha(); }
                },
                new Setter<Float, View>() {
                    public void set(View view, Float value) { view.setAlpha(value); }
                });
        registry.register("visibility", View.class, Integer.class,
                new MethodTarget.Getter<View, Integer>() {
                    public Integer get(View view) { return view.getVisibility(); }
                },
                new Setter<Integer, View>() {
                    public void set(View view, Integer value) { view.setVisibility(value); }
                });
        registry.register("backgroundColor", View.class, Integer.class,
                new MethodTarget.Getter<View, Integer>() {
                    public Integer get(View view) {
                        Drawable background = view.getBackground();
                        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : null;
                    }
                },
                new Setter<Integer, View>() {
                    public void set(View view, Integer value) {
                        if (value == null) {
                            view.setBackground(null);
                        } else {
                            new ColorStyle(StylePerformer.BACKGROUND, value).applyTo(view);
                        }
                    }
                });
    }
}
