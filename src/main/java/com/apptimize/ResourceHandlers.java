package com.apptimize;

import android.content.res.Resources;
import android.view.View;

// Properties set from the app's resources: a background drawable by resource id.
final class ResourceHandlers {
    private ResourceHandlers() {
    }

    static void register(HandlerRegistry registry, final Resources resources) {
        registry.register("backgroundResource", View.class, Integer.class,
                new MethodTarget.Getter<View, Integer>() {
                    public Integer get(View view) { return null; }
                },
                new Setter<Integer, View>() {
                    public void set(View view, Integer value) {
                        // the resource a view had before is not known: it keeps the changed one
                        if (value != null) {
                            view.setBackground(resources.getDrawable(value, view.getContext().getTheme()));
                        }
                    }
                });
    }
}
