package com.apptimize;

import android.widget.EditText;

// Properties of input fields.
final class InputHandlers {
    private InputHandlers() {
    }

    static void register(HandlerRegistry registry) {
        registry.register("hint", EditText.class, CharSequence.class,
                new MethodTarget.Getter<EditText, String>() {
                    public String get(EditText view) {
                        CharSequence hint = view.getHint();
                        return hint == null ? null : hint.toString();
                    }
                },
                new Setter<CharSequence, EditText>() {
                    public void set(EditText view, CharSequence value) { view.setHint(value); }
                });
    }
}
