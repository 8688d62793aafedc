/*
 * Applies a Style to a View in two fixed steps and leaves the placement of the drawable to its
 * Setter; BACKGROUND is a shared performer that puts the drawable on as the background.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

// Prepares a style for a view and hands its drawable to a setter.
public class StylePerformer {
    // Puts the drawable as the view's background.
    static final class BackgroundSetter implements Setter<Drawable, View> {
        @Override
        public void set(View view, Drawable drawable) {
            view.setBackground(drawable);
        }
    }

    /**
     * One shared instance; a performer holds no state besides its setter.
     */
    static final StylePerformer BACKGROUND = new StylePerformer(new BackgroundSetter());

    private final Setter<Drawable, View> setter;

    StylePerformer(Setter<Drawable, View> setter) {
        this.setter = setter;
    }

    void perform(Style style, View view) {
        // prepare runs before createDrawable, so a style can read the view's resources through the
        // context before its drawable is made.
        style.prepare(new StyleContext(view));
        setter.set(view, style.createDrawable(style));
    }
}
