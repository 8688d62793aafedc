/*
 * Exposes an EditText's hint as the property hint. get returns it as a String, or null when unset,
 * so a styled hint that is read and set back loses its spans.
 */
package com.apptimize;

import android.widget.EditText;

// Properties of input fields.
final class InputHandlers extends PropertyHandler<EditText> {
    static void register(HandlerRegistry registry) {
        registry.register("hint", EditText.class, CharSequence.class, new InputHandlers());
    }

    @Override
    Object get(EditText view) {
        CharSequence hint = view.getHint();
        return hint == null ? null : hint.toString();
    }

    @Override
    void set(EditText view, Object value) {
        view.setHint((CharSequence) value);
    }
}
