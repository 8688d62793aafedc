package com.apptimize;

import android.widget.ImageView;

// Properties of image views.
final class ImageHandlers {
    private ImageHandlers() {
    }

    static void register(HandlerRegistry registry) {
        registry.register("imageAlpha", ImageView.class, Integer.class,
                new MethodTarget.Getter<ImageView, Integer>() {
                    public Integer get(ImageView view) { return view.getImageAlpha(); }
                },
                new Setter<Integer, ImageView>() {
                    public void set(ImageView view, Integer value) { view.setImageAlpha(value); }
                });
    }
}
