/*
 * Registers a single handler, elevation on any View, which converts between dp values and the
 * view's pixel elevation.
 */
package com.apptimize;

import android.view.View;

// Properties measured in the host's display units: the elevation of a view, in dp.
final class HostHandlers extends PropertyHandler<View> {
    private final ResourceHost host;

    private HostHandlers(ResourceHost host) {
        this.host = host;
    }

    static void register(HandlerRegistry registry, ResourceHost host) {
        registry.register("elevation", View.class, Float.class, new HostHandlers(host));
    }

    @Override
    Object get(View view) {
        // The host's display density is read on every call. For example, 6 px at density 2.0 reads
        // as 3.0, and setting 3.0 writes 6 px back.
        return view.getElevation() / host.getResources().getDisplayMetrics().density;
    }

    @Override
    void set(View view, Object value) {
        view.setElevation((Float) value * host.getResources().getDisplayMetrics().density);
    }
}
