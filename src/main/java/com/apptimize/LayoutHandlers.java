/*
 * Reads and writes the left and top padding of any view through one handler class whose kind field
 * picks the side; register adds one instance per property name, both with Integer values.
 */
package com.apptimize;

import android.view.View;

// Layout properties of every view: its padding.
final class LayoutHandlers extends PropertyHandler<View> {
    private static final int PADDING_LEFT = 0;
    private static final int PADDING_TOP = 1;

    private final int kind;

    private LayoutHandlers(int kind) {
        this.kind = kind;
    }

    static void register(HandlerRegistry registry) {
        registry.register("paddingLeft", View.class, Integer.class, new LayoutHandlers(PADDING_LEFT));
        registry.register("paddingTop", View.class, Integer.class, new LayoutHandlers(PADDING_TOP));
    }

    @Override
    Object get(View view) {
        return kind == PADDING_LEFT ? view.getPaddingLeft() : view.getPaddingTop();
    }

    @Override
    void set(View view, Object value) {
        // The value must already be an Integer; any other type throws ClassCastException here.
        int padding = (Integer) value;
        if (kind == PADDING_LEFT) {
            // setPadding takes all four sides, so the other three are read back first and stay as
            // they were.
            view.setPadding(padding, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        } else {
            view.setPadding(view.getPaddingLeft(), padding, view.getPaddingRight(), view.getPaddingBottom());
        }
    }
}
