package com.apptimize;

import android.widget.CompoundButton;

// Properties of checkable buttons.
final class ButtonHandlers {
    private ButtonHandlers() {
    }

    static void register(HandlerRegistry registry) {
        registry.register("checked", CompoundButton.class, Boolean.class,
                new MethodTarget.Getter<CompoundButton, Boolean>() {
                    public Boolean get(CompoundButton view) { return view.isChecked(); }
                },
                new Setter<Boolean, CompoundButton>() {
                    public void set(CompoundButton view, Boolean value) { view.setChecked(value); }
                });
    }
}
