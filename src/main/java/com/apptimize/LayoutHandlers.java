package com.apptimize;

import android.view.View;

// Layout properties of every view: its padding.
final class LayoutHandlers {
    private LayoutHandlers() {
    }

    static void register(HandlerRegistry registry) {
        registry.register("paddingLeft", View.class, Integer.class,
                new MethodTarget.Getter<View, Integer>() {
                    public Integer get(View view) { return view.getPaddingLeft(); }
                },
                new Setter<Integer, View>() {
                    public void set(View view, Integer value) {
                        view.setPadding(value, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
                    }
                });
        registry.register("paddingTop", View.class, Integer.class,
                new MethodTarget.Getter<View, Integer>() {
                    public Integer get(View view) { return view.getPaddingTop(); }
                },
                new Setter<Integer, View>() {
                    public void set(View view, Integer value) {
                        view.setPadding(view.getPaddingLeft(), value, view.getPaddingRight(), view.getPaddingBottom());
                    }
                });
    }
}
