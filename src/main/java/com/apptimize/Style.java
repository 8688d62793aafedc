/*
 * Subclasses define how to prepare for a view and how to build the drawable. applyTo hands the
 * work to the StylePerformer given at construction, which runs prepare before createDrawable.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

// A visual style that yields a drawable; its performer puts the drawable on a view.
public abstract class Style {
    private final StylePerformer performer;

    protected Style(StylePerformer performer) {
        this.performer = performer;
    }

    public abstract void prepare(StyleContext context);

    public abstract Drawable createDrawable(Style style);

    public abstract String getTypeName();

    /**
     * Passes this style itself to the performer, so the performer's steps run on it.
     */
    void applyTo(View view) {
        performer.perform(this, view);
    }
}
