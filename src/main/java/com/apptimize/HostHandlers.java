package com.apptimize;

import android.view.View;

// Properties measured in the host's display units: the elevation of a view, in dp.
final class HostHandlers {
    private HostHandlers() {
    }

    static void register(HandlerRegistry registry, final ResourceHost host) {
        registry.register("elevation", View.class, Float.class,
                new MethodTarget.Getter<View, Float>() {
                    public Float get(View view) {
                        return view.getElevation() / host.getResources().getDisplayMetrics().density;
                    }
                },
                new Setter<Float, View>() {
                    public void set(View view, Float value) {
                        view.setElevation(value * host.getResources().getDisplayMetrics().density);
                    }
                });
    }
}
