/*
 * Registered under "checked" for CompoundButton with Boolean values, it reads and writes the
 * button's checked state.
 */
package com.apptimize;

import android.widget.CompoundButton;

// Properties of checkable buttons.
final class ButtonHandlers extends PropertyHandler<CompoundButton> {
    static void register(HandlerRegistry registry) {
        registry.register("checked", CompoundButton.class, Boolean.class, new ButtonHandlers());
    }

    @Override
    Object get(CompoundButton view) {
        return view.isChecked();
    }

    @Override
    void set(CompoundButton view, Object value) {
        // The value must be a Boolean. Another type throws ClassCastException, and null fails on
        // unboxing.
        view.setChecked((Boolean) value);
    }
}
