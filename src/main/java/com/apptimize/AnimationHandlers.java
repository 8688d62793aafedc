package com.apptimize;

import android.view.View;

// Transform properties of every view.
final class AnimationHandlers {
    private AnimationHandlers() {
    }

    static void register(HandlerRegistry registry) {
        registry.register("rotation", View.class, Float.class,
                new MethodTarget.Getter<View, Float>() {
                    public Float get(View view) { return view.getRotation(); }
                },
                new Setter<Float, View>() {
                    public void set(View view, Float value) { view.setRotation(value); }
                });
    }
}
