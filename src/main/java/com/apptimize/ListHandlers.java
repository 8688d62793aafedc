/*
 * Exposes a ListView's divider height as an Integer property named dividerHeight, read and written
 * directly on the view.
 */
package com.apptimize;

import android.widget.ListView;

// Properties of list views.
final class ListHandlers extends PropertyHandler<ListView> {
    static void register(HandlerRegistry registry) {
        registry.register("dividerHeight", ListView.class, Integer.class, new ListHandlers());
    }

    @Override
    Object get(ListView view) {
        return view.getDividerHeight();
    }

    @Override
    void set(ListView view, Object value) {
        // A value that is not an Integer throws ClassCastException.
        view.setDividerHeight((Integer) value);
    }
}
